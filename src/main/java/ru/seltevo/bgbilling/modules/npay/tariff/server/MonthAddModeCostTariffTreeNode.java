/*
 * Computes a charge that tops a module account up to a configured cost. The account's value over
 * the service-cost period is subtracted from the cost, and nothing is charged once the account
 * already covers it. The full cost is kept in req.serviceCost.addCost and the remainder in
 * req.serviceCost.cost.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.server;

import seltevo.billing.server.npay.bean.ModuleAccount;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

public class MonthAddModeCostTariffTreeNode
    extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
    private final int account;
    private final BigDecimal cost;
    /**
     * Only 1 changes the cost; any other value keeps the configured cost as it is.
     */
    private final int type;

    public MonthAddModeCostTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        account = parameterMap.getInt( "account", 0 );
        cost = parameterMap.getBigDecimal( "cost", BigDecimal.ZERO );
        type = parameterMap.getInt( "type", 0 );
    }

    @Override
    protected int executeImpl( Long treeNodeId, NPayTariffRequest req, NPayTariffContext ctx )
    {
        ModuleAccount moduleAccount = ctx.getModuleAccount( account );
        if( moduleAccount == null ) {
            req.addError( "Not found account " + account );
            return 0;
        }

        BigDecimal accountValue = ctx
                .getModuleAccount( account )
                .getPeriodAccount( req.getConnection(), req.cid, req.serviceCost.date1, req.serviceCost.date2 );

        int monthDays = req.getAccountingMonthDays();
        int periodDays = req.serviceCost.accountingPeriodDays;

        BigDecimal cost = this.cost;

        // type 1: cost proportional to the days of the period
        if( type == 1 ) {
            // Example: a cost of 300 with 10 period days in a 30-day accounting month gives 100.
            cost = this.cost
                    .multiply( BigDecimal.valueOf( periodDays ), ctx.mc )
                    .divide( BigDecimal.valueOf( monthDays ), ctx.mc );
        }

        req.serviceCost.addCost = cost;

        // With a cost of 100 and an account value of 40 the charge is 60; a value of 100 or more
        // gives zero.
        if( accountValue.compareTo( cost ) < 0 ) {
            req.serviceCost.cost = cost.subtract( accountValue );
        } else {
            req.serviceCost.cost = BigDecimal.ZERO;
        }

        return 1;
    }
}
