/*
 * Sets a service's cost to a fixed amount from the node's cost parameter, replacing any cost
 * already set, and returns 1.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.server;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

/**
 * установка стоимости на период
 */
public class YearModeCostTariffTreeNode
    extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
    private final BigDecimal cost;

    public YearModeCostTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        // A missing parameter gives zero, which still counts as a set cost for
        // NPayTariffRequest.isAccepted.
        this.cost = parameterMap.getBigDecimal( "cost", BigDecimal.ZERO );
    }

    @Override
    protected int executeImpl( Long treeNodeId, NPayTariffRequest req, NPayTariffContext context )
    {
        req.serviceCost.cost = cost;
        return 1;
    }
}
