/*
 * Lets a tariff tree branch run only when a module account's value for the service-cost period
 * lies within a configured range. On a match, executeImpl stores the value in
 * req.serviceCost.periodAmount and the upper bound in req.serviceCost.monthAmount.
 * MonthModeCostTariffTreeNode types 2 and 3 read both fields, and postExecuteImpl sets them back
 * to null after the branch.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.server;

import seltevo.billing.server.npay.bean.ModuleAccount;

import java.math.BigDecimal;
import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

public class AccountRangeTariffTreeNode
    extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
    private final int accountType;
    private final BigDecimal from;
    /**
     * An upper bound of zero, the default, means the range has no upper limit.
     */
    private final BigDecimal to;

    public AccountRangeTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        accountType = parameterMap.getInt( "account", 0 );
        from = parameterMap.getBigDecimal( "from", BigDecimal.ZERO );
        to = parameterMap.getBigDecimal( "to", BigDecimal.ZERO );
    }

    @Override
    protected int executeImpl( Long treeNodeId, NPayTariffRequest req, NPayTariffContext context )
    {
        ModuleAccount moduleAccount = context.getModuleAccount( accountType );
        if( moduleAccount == null ) {
            req.addError( "Not found account " + accountType );
            return 0;
        }

        Connection con = req.getConnection();
        BigDecimal accountValue = moduleAccount.getPeriodAccount(
            con, req.cid, req.serviceCost.date1, req.serviceCost.date2 );

        if( req.isInfoEnabled() ) {
            req.addInfo( "RANGE MONEY accountValue: " + accountValue + "; from: " + from + "; to: " + to );
        }

        // A null value or one outside [from, to] rejects the branch. For example, from 100 and to
        // 500 accept 300 and reject 600, while to 0 accepts any value from 100 up.
        if( accountValue == null ||
            accountValue.compareTo( from ) < 0 ||
            ( to.compareTo( BigDecimal.ZERO ) != 0 && accountValue.compareTo( to ) > 0 ) )
        {
            return 0;
        }

        if( req.isInfoEnabled() )
            req.addInfo( "range_ok" );

        req.serviceCost.periodAmount = accountValue;
        req.serviceCost.monthAmount = to;

        return 1;
    }

    @Override
    protected int postExecuteImpl( Long treeNodeId, NPayTariffRequest req, NPayTariffContext context, int executeResult )
    {
        req.serviceCost.periodAmount = null;
        req.serviceCost.monthAmount = null;
        return super.postExecuteImpl( treeNodeId, req, context, executeResult );
    }
}
