/*
 * Sets a service's cost to the shortfall between a configured amount and what the configured
 * module account reports for the service period. addCost always receives the full configured
 * amount. A missing account adds an error and returns 0 without touching the costs.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.server;

import seltevo.billing.server.npay.bean.ModuleAccount;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

/**
 * расчет доплаты на период
 */
public class YearAddModeCostTariffTreeNode
    extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
    private final int account;
    private final BigDecimal cost;

    public YearAddModeCostTariffTreeNode(int id, ParameterMap parameterMap)
    {
        super(id, parameterMap);
        // A missing parameter selects account 0.
        this.account = parameterMap.getInt("account", 0);
        this.cost = parameterMap.getBigDecimal("cost", BigDecimal.ZERO);
    }

    @Override
    protected int executeImpl(Long treeNodeId, NPayTariffRequest req, NPayTariffContext context)
    {
       ModuleAccount moduleAccount = context.getModuleAccount( account );
       if( moduleAccount == null )
       {
           req.addError( "Not found account "+account);
           return 0;
       }
       // A null result here would throw at compareTo below.
       BigDecimal accountValue = context.getModuleAccount( account ).getPeriodAccount(req.getConnection(), req.cid, req.serviceCost.date1, req.serviceCost.date2);
       BigDecimal cost = this.cost;
       req.serviceCost.addCost = cost;
       
       // E.g. cost 1200 with account value 900 gives 300; account value 1500 gives 0.
       if( accountValue.compareTo(cost) < 0)
       {
           req.serviceCost.cost = cost.subtract(accountValue);
       }
       else
       {
           req.serviceCost.cost = BigDecimal.ZERO;
       }

       return 1;
    }
}
