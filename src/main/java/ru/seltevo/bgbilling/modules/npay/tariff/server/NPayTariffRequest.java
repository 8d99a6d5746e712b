/*
 * Carries an npay cost calculation through the tariff tree as the base request typed to
 * NPayServiceCost, so each service cost entry can also hold an add cost, a period amount and a
 * month amount written by npay nodes. isAccepted walks every list in serviceCostMap and reports
 * true only while every entry has a non-null cost, so one entry left without a cost makes the
 * whole request unaccepted. Apart from the costs, the request holds a calculation mode, a per-day
 * cost map and a string config map that callers fill and read through their getters and setters.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.server;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.AbstractTariffRequest;

/**
 * запрос на вычисление стоимости в системе npay
 * 
 */
public class NPayTariffRequest
    extends AbstractTariffRequest<NPayTariffRequest.NPayServiceCost>
{
    public Calendar tariffDateFrom;
    public Calendar tariffDateTo;
    
    public static class NPayServiceCost
    	extends AbstractTariffRequest.ServiceCost
    {
        public BigDecimal addCost; //Доплата добавляемая к аккаунту
        
        public BigDecimal periodAmount; //Сумма систем аккаунтов
        public BigDecimal monthAmount;

        public NPayServiceCost(int serviceId, Calendar serviceStart,
                Calendar serviceEnd, Calendar date1, Calendar date2, long amount)
        {
            super(serviceId, serviceStart, serviceEnd, date1, date2, amount);
        }
        
        /**
         * Extends the base parameter text with the three npay amounts; an amount never set prints
         * as null, since StringBuilder.append writes null for a null reference.
         */
        @Override
        protected String paramsToString()
        {
            StringBuilder result = new StringBuilder( 100);

            result.append( super.paramsToString());
              
            result.append( "; addCost: ");
            result.append( addCost);
            
            result.append( "; periodAmount: ");
            result.append( periodAmount);
            
            result.append( "; monthAmount: ");
            result.append( monthAmount);
            
            return result.toString();
        }
        
        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            // Wraps the parameter text in a type tag, e.g. NPayServiceCost [<base params>;
            // addCost: 10; periodAmount: null; monthAmount: null].
            StringBuilder result = new StringBuilder( 100);

            result.append( "NPayServiceCost [");           
            result.append( paramsToString());           
            result.append( "]");
            
            return result.toString();
        }
    }

    /**
     * конструктор
     * 
     * @param mid       - идентификатор модуля
     * @param cid       - идентификатор договорта 
     * @param sessionId - идентификатор сессии
     */
    @Deprecated
    public NPayTariffRequest(int mid, int cid, int sessionId)
    {
        super(mid, cid, sessionId);
    }
    
    /**
     * Passes domainId first and fixes the fourth base argument at 0L and the last at null, so the
     * base order differs from this constructor's own parameter order.
     */
    public NPayTariffRequest( int mid, int cid, int sessionId, int domainId )
    {
        super(domainId, mid, cid, 0L, sessionId, null);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // isAccepted is evaluated on each call, so the printed flag reflects the costs at the
        // moment of printing.
        sb.append( "accepted => ").append( isAccepted()).append( "\n");
        sb.append( super.toString());

        return sb.toString();
    }

    /**
     * проверка результатов расчетов
     * 
     * @return признак того, что была произведена попытка вычислить стоимость всех услуг
     *         с успешным в целом результатом
     */
    public boolean isAccepted() 
    {
        // Starts true, so an empty map or empty lists count as accepted.
        boolean result = true;
        
        for ( List<NPayServiceCost> serviceCostList : serviceCostMap.values())
        {
            for ( NPayServiceCost serviceCost : serviceCostList)
            {
                // Once a cost is null, result stays false; e.g. for entries with costs 5, null, 7,
                // the loop stops at the second and never looks at the third.
                result = result && serviceCost.cost != null;
                
                if ( !result)
                {
                    break;
                }
            }
            
            if ( !result)
            {
                break;
            }
        }
        
        return result;
    }
    
    //Режим расчета периода
    private int calculateModeLog = -1;
    //Лог об информации какая сумма брутто с какого 
    private Map<Integer, BigDecimal> dayDetailLog = new HashMap<Integer, BigDecimal>();
    //Некоторые "конфигурационные" параметры
    private Map<String, String> config = new HashMap<String, String>();

    /**
     * Holds -1 until setCalculateModeLog is called.
     */
    public int getCalculateModeLog()
    {
        return calculateModeLog;
    }

    public void setCalculateModeLog( int calculateModeLog )
    {
        this.calculateModeLog = calculateModeLog;
    }

    /**
     * Returns the field itself, so changes made by a caller show up in this request.
     */
    public Map<Integer, BigDecimal> getDayDetailLog()
    {
        return dayDetailLog;
    }

    /**
     * Keyed by day, so a second call for the same day replaces the earlier cost.
     */
    public void setDayDetailLog( int day, BigDecimal cost )
    {
        this.dayDetailLog.put( day, cost );
    }
    
    public void cleardayDetailLog()
    {
        this.dayDetailLog.clear();
    }

    public Map<String, String> getConfig()
    {
        return config;
    }

    /**
     * Stores the passed reference, so later changes to that map are seen through getConfig, and a
     * null argument makes getConfig return null.
     */
    public void setConfig( Map<String, String> config )
    {
        this.config = config;
    }
}
