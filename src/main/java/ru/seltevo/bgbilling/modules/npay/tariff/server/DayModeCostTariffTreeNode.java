package ru.seltevo.bgbilling.modules.npay.tariff.server;

import java.math.BigDecimal;
import java.math.MathContext;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

/**
 * Расчет стоимости в минимальном периоде:
 * режим day. <br>
 * оплата за мин. период: 0 - по стоимости суток; 1 - в месяц с учетом дат начала
 * и конца услуг; <br>
 * если тип оплаты за мин. период 1 то стоимость = стоимость месяца
 * / расчетных дней в месяце; <br>
 * если тип оплаты за мин. период 0 то стоимость = стоимость строки
 */

public class DayModeCostTariffTreeNode extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
    private final BigDecimal cost;
    private final int costType;

    public DayModeCostTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        cost = parameterMap.getBigDecimal( "cost", BigDecimal.ZERO );
        costType = parameterMap.getInt( "type", 0 );
    }

    @Override
    protected int executeImpl( Long treeNodeId, NPayTariffRequest req, NPayTariffContext ctx )
    {
        // Type 0 charges the configured cost unchanged. Any other type spreads it over the
        // accounting month, rounded to ctx.mc. Example: cost 300 in a 30-day month gives 10.
        req.serviceCost.cost = costType == 0 ? cost : cost.divide( BigDecimal.valueOf(
                req.getAccountingMonthDays() ), ctx.mc );
        return 1;
    }

    /**
     * Prints 1/30 at DECIMAL128 and the sum of 29 such parts, showing the rounding residue that
     * per-day splitting accumulates.
     */
    public static void main( String[] args )
    {
        MathContext mc = MathContext.DECIMAL128;

        BigDecimal d = BigDecimal.valueOf( 1 ).divide( BigDecimal.valueOf( 30 ), mc );
        System.out.println( d );

        BigDecimal val = BigDecimal.ZERO;
        for( int i = 1; i <= 29; i++ ) {
            val = val.add( d, mc );
        }
        System.out.println( val );
    }
}
