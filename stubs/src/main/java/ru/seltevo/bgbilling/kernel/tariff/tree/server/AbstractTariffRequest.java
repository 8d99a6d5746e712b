/* Stand-in for the billing host: a request to price a contract's services in a tariff tree. */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.sql.ConnectionSet;

public abstract class AbstractTariffRequest<SC extends AbstractTariffRequest.ServiceCost>
{
    /** One service to price over date1..date2; the nodes write cost. */
    public static class ServiceCost
    {
        public final int serviceId;
        public final Calendar serviceStart;
        public final Calendar serviceEnd;
        public Calendar date1;
        public Calendar date2;
        public final long amount;
        public BigDecimal cost;
        public int accountingPeriodDays;

        public ServiceCost( int serviceId, Calendar serviceStart, Calendar serviceEnd, Calendar date1, Calendar date2, long amount )
        {
            this.serviceId = serviceId;
            this.serviceStart = serviceStart;
            this.serviceEnd = serviceEnd;
            this.date1 = date1;
            this.date2 = date2;
            this.amount = amount;
        }

        protected String paramsToString()
        {
            return "serviceId: " + serviceId + "; serviceStart: " + TimeUtils.formatDate( serviceStart ) + "; serviceEnd: "
                   + TimeUtils.formatDate( serviceEnd ) + "; date1: " + TimeUtils.formatDate( date1 ) + "; date2: "
                   + TimeUtils.formatDate( date2 ) + "; amount: " + amount + "; cost: " + cost + "; accountingPeriodDays: "
                   + accountingPeriodDays;
        }

        @Override
        public String toString()
        {
            return "ServiceCost [" + paramsToString() + "]";
        }
    }

    public final int cid;
    private final int mid;
    private final int domainId;
    private final int sessionId;

    /** The service cost the nodes are pricing now. */
    public SC serviceCost;
    /** Service id to its costs, in the order they were added. */
    protected final Map<Integer, List<SC>> serviceCostMap = new LinkedHashMap<>();

    private Calendar time;
    private ConnectionSet connectionSet;
    private int accountingMonthDays;
    private boolean infoEnabled;
    private final List<String> info = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private Map<Class<?>, Set<Long>> acceptedSets = new HashMap<>();

    public AbstractTariffRequest( int mid, int cid, int sessionId )
    {
        this( 0, mid, cid, 0L, sessionId, null );
    }

    /**
     * @param objectId not used by the stand-in
     * @param time the time to price at; null leaves it unset
     */
    public AbstractTariffRequest( int domainId, int mid, int cid, long objectId, int sessionId, Calendar time )
    {
        this.domainId = domainId;
        this.mid = mid;
        this.cid = cid;
        this.sessionId = sessionId;
        this.time = time;
    }

    public Map<Integer, List<SC>> getServiceCost()
    {
        return serviceCostMap;
    }

    /** Replaces the service's costs with a modifiable copy of the list. */
    public void setServiceCost( int serviceId, List<SC> serviceCosts )
    {
        serviceCostMap.put( serviceId, new ArrayList<>( serviceCosts ) );
    }

    public void addServiceCost( SC serviceCost )
    {
        serviceCostMap.computeIfAbsent( serviceCost.serviceId, k -> new ArrayList<>() ).add( serviceCost );
    }

    /** All service costs, service by service. */
    public List<SC> getServiceCostList()
    {
        List<SC> result = new ArrayList<>();
        for( List<SC> list : serviceCostMap.values() )
        {
            result.addAll( list );
        }
        return result;
    }

    public Calendar getTime()
    {
        return time;
    }

    public void setTime( Calendar time )
    {
        this.time = time;
    }

    public ConnectionSet getConnectionSet()
    {
        return connectionSet;
    }

    public void setConnectionSet( ConnectionSet connectionSet )
    {
        this.connectionSet = connectionSet;
    }

    public Connection getConnection()
    {
        return connectionSet.getConnection();
    }

    public int getAccountingMonthDays()
    {
        return accountingMonthDays;
    }

    public void setAccountingMonthDays( int accountingMonthDays )
    {
        this.accountingMonthDays = accountingMonthDays;
    }

    public boolean isInfoEnabled()
    {
        return infoEnabled;
    }

    public void setInfoEnable( boolean infoEnabled )
    {
        this.infoEnabled = infoEnabled;
    }

    /** Kept only while info is enabled. */
    public void addInfo( String message )
    {
        if( infoEnabled )
        {
            info.add( message );
        }
    }

    public void addError( String message )
    {
        errors.add( message );
    }

    /** Saves the accepted sets and returns the saved copy for acceptedSetPop. */
    public Map<Class<?>, Set<Long>> acceptedSetPush()
    {
        Map<Class<?>, Set<Long>> saved = new HashMap<>();
        for( Map.Entry<Class<?>, Set<Long>> entry : acceptedSets.entrySet() )
        {
            saved.put( entry.getKey(), new HashSet<>( entry.getValue() ) );
        }
        return saved;
    }

    /** Puts back the accepted sets saved by acceptedSetPush. */
    public void acceptedSetPop( Map<Class<?>, Set<Long>> saved )
    {
        acceptedSets = saved;
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append( "mid: " ).append( mid ).append( "; cid: " ).append( cid ).append( "; domainId: " ).append( domainId )
              .append( "; sessionId: " ).append( sessionId ).append( "; time: " ).append( TimeUtils.formatDate( time ) ).append( "\n" );
        for( SC cost : getServiceCostList() )
        {
            result.append( cost ).append( "\n" );
        }
        for( String error : errors )
        {
            result.append( "error: " ).append( error ).append( "\n" );
        }
        for( String line : info )
        {
            result.append( "info: " ).append( line ).append( "\n" );
        }
        return result.toString();
    }
}
