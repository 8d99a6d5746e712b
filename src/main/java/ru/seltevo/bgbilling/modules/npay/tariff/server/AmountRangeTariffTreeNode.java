/*
 * Lets a tariff tree branch run only when a module amount for the contract lies within a
 * configured range. It uses the single-day amount when the service-cost period starts and ends on
 * the same date, and the period amount otherwise. A match stores the amount and the upper bound in
 * req.serviceCost for later cost nodes, and postExecuteImpl resets both to null once the branch is
 * done.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.npay.bean.ModuleAmount;

import java.math.BigDecimal;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

public class AmountRangeTariffTreeNode extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
    private int amount;
    private long from;
    private long to;

    public AmountRangeTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        amount = parameterMap.getInt( "amount", 0 );
        int type = parameterMap.getInt( "type", 0 );

        // Both bounds pass through getServiceAmount with the same "type" parameter, so they are
        // converted alike.
        this.from = getServiceAmount( type, parameterMap.getInt( "from", 0 ) );

        this.to = getServiceAmount( type, parameterMap.getInt( "to", 0 ) );
    }

    @Override
    protected int executeImpl( Long treeNodeId, NPayTariffRequest req, NPayTariffContext context )
    {
        ModuleAmount moduleAmount = context.getModuleAmount( amount );
        if( moduleAmount == null ) {
            req.addError( "Not found amount " + amount );
            return 0;
        }

        long amountValue;
        if( TimeUtils.compare( req.serviceCost.date1, req.serviceCost.date2, Calendar.DATE ) == 0 ) {
            amountValue = moduleAmount.getDayAmount( req.getConnection(), req.cid, req.serviceCost.date1 );
        } else {
            amountValue = moduleAmount.getPeriodAmount( req.getConnection(), req.cid, req.serviceCost.date1, req.serviceCost.date2 );
        }

        if( req.isInfoEnabled() ) {
            req.addInfo( "RANGE amountValue: " + amountValue + "; from: " + from + "; to: " + to );
        }

        // A zero upper bound turns off the upper check: from 10 and to 0 accept 10 and anything
        // larger, and reject 9.
        if( amountValue < from ||
            ( to != 0 && amountValue > to ) )
        {
            return 0;
        }
        else
        {
            if( req.isInfoEnabled() ) {
                req.addInfo( "range_ok" );
            }

            req.serviceCost.periodAmount = BigDecimal.valueOf( amountValue );
            // With no upper bound, monthAmount becomes zero, which keeps the dependent cost in
            // MonthModeCostTariffTreeNode at zero.
            req.serviceCost.monthAmount = BigDecimal.valueOf( to );

            return 1;
        }
    }

    @Override
    protected int postExecuteImpl( Long treeNodeId, NPayTariffRequest req, NPayTariffContext context, int executeResult )
    {
        req.serviceCost.periodAmount = null;
        req.serviceCost.monthAmount = null;

        return super.postExecuteImpl( treeNodeId, req, context, executeResult );
    }
}
