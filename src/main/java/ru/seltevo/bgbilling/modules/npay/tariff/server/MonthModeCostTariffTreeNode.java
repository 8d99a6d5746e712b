package ru.seltevo.bgbilling.modules.npay.tariff.server;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

/**
 * Расчет стоимости в минимальном периоде: расчет стоимости в режиме month.<br>
 * 0 - по стоимости периода<br>
 * 1 - фиксированная ежемесячная с учетом дат начала и конца действия услуги<br>
 * 2 - зависимая ежемесячная<br>
 * 3 - максимальная из ежемесячной и зависимой<br>
 * стоимости в периоде=
 * привязываем type(Тип ежемесячной стоимости)
 * 0 - стоимость периода
 * 1 - фиксированная ежемесячная с учетом дат начала и конца действия услуги
 * 2 - зависимая ежемесячная
 * 3 - максимальная из ежемесячной и зависимой
 */

public class MonthModeCostTariffTreeNode extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
    private final BigDecimal cost;
    private final int type;

    public MonthModeCostTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        cost = parameterMap.getBigDecimal( "cost", BigDecimal.ZERO );
        type = parameterMap.getInt( "type", 0 );
    }

    /**
     * Every type writes serviceCost.cost and returns 1, and unknown types give zero.
     */
    @Override
    protected int executeImpl( Long treeNodeId, NPayTariffRequest req, NPayTariffContext ctx )
    {
        int monthDays = req.getAccountingMonthDays();
        int periodDays = req.serviceCost.accountingPeriodDays;

        BigDecimal monthAmount = req.serviceCost.monthAmount;
        BigDecimal periodAmount = req.serviceCost.periodAmount;
        BigDecimal cost;

        switch( type )
        {
            case 0:
                // Type 0 charges the full cost whenever the period has at least one accounting
                // day.
                cost = periodDays > 0 ? this.cost : BigDecimal.ZERO;
                break;

            case 1:
                // Example: cost 900 for 10 of 30 days gives 300.
                cost = this.cost
                        .multiply( BigDecimal.valueOf( periodDays ), ctx.mc )
                        .divide( BigDecimal.valueOf( monthDays ), ctx.mc );
                break;

            case 2:
                // The dependent cost stays zero unless a range node has set both amounts and the
                // month amount is not zero (a range without an upper limit). Example: cost 1000,
                // periodAmount 50 and monthAmount 200 give 250.
                if( monthAmount == null || periodAmount == null || monthAmount.signum() == 0 ) {
                    cost = BigDecimal.ZERO;
                } else {
                    cost = this.cost
                            .multiply( periodAmount, ctx.mc )
                            .divide( monthAmount, ctx.mc );
                }
                break;

            case 3:
                // Takes the larger of the day-proportional and the amount-proportional cost.
                // Without both amounts, or with a zero month amount, it stays day-proportional.
                cost = this.cost
                        .multiply( BigDecimal.valueOf( periodDays ), ctx.mc )
                        .divide( BigDecimal.valueOf( monthDays ), ctx.mc );

                if ( monthAmount != null && periodAmount != null && monthAmount.signum() != 0 ) {
                    BigDecimal costPropAmount = this.cost
                            .multiply( periodAmount, ctx.mc )
                            .divide( monthAmount, ctx.mc );

                    if ( costPropAmount.compareTo(cost) > 0 ) {
                        cost = costPropAmount;
                    }
                }
                break;

            case 4:
                if ( periodDays <= 0 ) {
                    cost = BigDecimal.ZERO;
                    break;
                }

                // Type 4 counts the days of the tariff's own validity, clipped to the month of the
                // current day. A null tariff start or end becomes the month bound. Example: a
                // tariff starting on the 11th with no end, in a 30-day month, gives 30 - 11 + 1 =
                // 20 days, and cost 600 gives 400.
                Calendar startMonth = TimeUtils.getStartMonth( ctx.getCurrentDay() );
                startMonth = TimeUtils.clear_HOUR_MIN_MIL_SEC( startMonth );
                Calendar endMonth = TimeUtils.getEndMonth( ctx.getCurrentDay() );

                Calendar dateFrom = req.tariffDateFrom;
                Calendar dateTo = req.tariffDateTo;

                if ( dateFrom == null  || TimeUtils.dateBefore( dateFrom, startMonth ) ) {
                    dateFrom = startMonth;
                }

                if ( dateTo == null  || TimeUtils.dateBefore( endMonth, dateTo ) ) {
                    dateTo = endMonth;
                }

                int periodDaysTariff = dateTo.get( Calendar.DAY_OF_MONTH )
                        - dateFrom.get( Calendar.DAY_OF_MONTH ) + 1;

                cost = this.cost
                        .multiply( BigDecimal.valueOf( periodDaysTariff ), ctx.mc )
                        .divide( BigDecimal.valueOf( monthDays ), ctx.mc );
                break;

            default:
                cost = BigDecimal.ZERO;
        }

        req.serviceCost.cost = cost;

        return 1;
    }
}
