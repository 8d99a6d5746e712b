/*
 * Holds the data that the NPay tariff nodes share while computing costs for one module's contracts
 * in one month. The constructor reads module settings into lookup maps of amounts, accounts and
 * quantities, and parses the wrap and no-suspend rules. It then loads the month's suspension
 * periods from contract_status, and nodes query all of this through the getters. Suspension
 * periods and the precalc open period are clipped to the month bounds given at construction.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.server;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.npay.bean.ModuleAccount;
import seltevo.billing.server.npay.bean.ModuleAccountManager;
import seltevo.billing.server.npay.bean.ModuleAmount;
import seltevo.billing.server.npay.bean.ModuleAmountManager;
import seltevo.billing.server.npay.bean.ModuleQuantity;
import seltevo.billing.server.npay.bean.ModuleQuantityManger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffContext;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class NPayTariffContext extends TariffContext
{

    /**
     * Module id; it selects the suspend statuses and limits the query to contracts attached to
     * this module.
     */
    private int mid;
    private Calendar startMonth;
    private Calendar endMonth;
    /**
     * Comma-separated contract ids; when not blank they limit the suspension query and take
     * precedence over groups.
     */
    private String cids;
    /**
     * Bit mask of contract groups; a contract matches when contract.gr & groups is positive.
     */
    private long groups;
    private String serviceList;

    private Map<Integer, ModuleAmount> moduleAmountMap;
    private Map<Integer, ModuleAccount> moduleAccountMap;
    private Map<Integer, ModuleQuantity> moduleQuantityMap;

    /**
     * Maps contract id to status to the suspension periods with that status, each clipped to the
     * month.
     */
    private Map<Integer, Map<Integer, List<Period>>> suspendPeriodsMap;
    private Period precalcOpenPeriod;

    private Calendar currentDay;

    //статус - номера услуг которые выключать нельзя
    private Map<Integer, Set<Integer>> serviceNoSuspend = new HashMap<>();
    /**
     * Maps status to a map from service id to another service id, parsed from the wrap.service.*
     * settings.
     */
    private Map<Integer, Map<Integer, Integer>> wrapService = new HashMap<>();

    public NPayTariffContext(Preferences moduleSetup, Connection con, int mid, Calendar startMonth,
                             Calendar endMonth, Calendar currentDay, String cids, long groups,
                             String serviceList)
        throws BGException
    {
        super( startMonth.getTime() );
        this.mid = mid;

        moduleAmountMap = new ModuleAmountManager( moduleSetup ).getModuleAmountMap();
        moduleAccountMap = new ModuleAccountManager( moduleSetup ).getModuleAccountMap();
        moduleQuantityMap = new ModuleQuantityManger( moduleSetup ).getQuantityMap();

        // Copies, so later changes to the caller's calendars do not move the month bounds that the
        // query and the trimming use.
        this.startMonth = (Calendar) startMonth.clone();
        this.endMonth = (Calendar) endMonth.clone();

        this.cids = cids;
        this.groups = groups;
        this.serviceList = serviceList;

        // Each wrap.service.* key lists status codes, and its value holds "from:to" service pairs
        // split on ';' or ','; e.g. the value "1:5;2:6" gives {1=5, 2=6}. Tokens that do not split
        // into exactly two parts are skipped, and a later key naming the same status replaces the
        // earlier map.
        for (Map.Entry<String, String> me : moduleSetup.sub("wrap.service.").entrySet()) {
            String key = me.getKey();
            String value = me.getValue();

            Map<Integer, Integer> map = new HashMap<>();

            StringTokenizer st = new StringTokenizer(value, ";,");
            while (st.hasMoreTokens()) {
                String[] from_to = st.nextToken().split(":");
                if (from_to.length == 2) {
                    map.put(Utils.parseInt(from_to[0]), Utils.parseInt(from_to[1]));
                }
            }

            if (map.size() > 0) {
                for (Integer statusCode : Utils.toIntegerList(key)) {
                    wrapService.put(statusCode, map);
                }
            }
        }

        // Each service.no.suspend.* key lists status codes whose suspensions must not apply to the
        // service ids in its value; an empty set adds nothing.
        for (Map.Entry<String, String> me : moduleSetup.sub("service.no.suspend.").entrySet()) {
            String key = me.getKey();
            String value = me.getValue();

            Set<Integer> serviceSet = Utils.toIntegerSet(value);
            if (serviceSet.size() > 0) {
                for (Integer statusCode : Utils.toIntegerList(key)) {
                    serviceNoSuspend.put(statusCode, serviceSet);
                }
            }
        }

        // Runs after mid, the month bounds, cids and groups are set, since the query is built from
        // them.
        loadSuspendMap( con );

        this.currentDay = currentDay;
    }

    public ModuleAmount getModuleAmount( int amountType )
    {
        return moduleAmountMap.get( amountType );
    }

    public ModuleAccount getModuleAccount( int accountType )
    {
        return moduleAccountMap.get( accountType );
    }

    public ModuleQuantity getModuleQuantity( int sid )
    {
        return moduleQuantityMap.get( sid );
    }

    /**
     * Builds a new map on each call with the contract's suspension periods by status, leaving out
     * each status whose no-suspend set contains serviceId. A contract with no suspensions gets an
     * empty map, and the period lists are the stored ones.
     */
    public Map<Integer, List<Period>> getSuspendPeriods( int cid, int serviceId )
    {
        Map<Integer, List<Period>> result = new HashMap<>();
        Map<Integer, List<Period>> contractSuspendedPeriods = suspendPeriodsMap.get( cid );
        if( contractSuspendedPeriods != null )
        {
            for( Map.Entry<Integer, List<Period>> me : contractSuspendedPeriods.entrySet() )
            {
                Integer status = me.getKey();
                Set<Integer> noSuspendSids = serviceNoSuspend.get(status);
                if ((noSuspendSids != null) && noSuspendSids.contains(serviceId)) {
                    continue;
                }
                result.put( me.getKey(), me.getValue() );
            }
        }
        return result;
    }

    public void setPrecalcOpenPeriod( Period per )
    {
        // Clips the period to the month; a null start becomes the month start and a null end
        // becomes the month end.
        precalcOpenPeriod = new Period( trimByMonthStart( per.getDateFrom() ), trimByMonthEnd( per.getDateTo() ) );
    }

    public Period getPrecalcOpenPeriod()
    {
        return precalcOpenPeriod;
    }

    public Calendar getCurrentDay()
    {
        return currentDay;
    }

    /**
     * Returns the service mapped for serviceId under the status, or 0 when the status or the
     * service has no mapping.
     */
    public Integer getWrapService(int serviceId, int status) {
        Map<Integer, Integer> serviceMap = wrapService.get(status);
        if (serviceMap != null && serviceMap.containsKey(serviceId)) {
            return serviceMap.get(serviceId);
        }
        return 0;
    }

    /**
     * Вычитываем все приостановки баланса за месяц с учетом всех номеров,
     * доступных модулю.
     */
    private void loadSuspendMap( Connection con )
        throws BGException
    {
        // Filled locally and assigned at the end, so suspendPeriodsMap is never null. An empty
        // status set leaves it empty; an SQL error fails the context.
        Map<Integer, Map<Integer, List<Period>>> suspendMap = new HashMap<>();

        Set<Integer> suspendStatusSet = StatusCache.getInstance().getModuleSuspendStatusSet( mid );
        if( suspendStatusSet.size() > 0 )
        {
            try
            {
                String contractJoin = "";
                // The contract table is joined only for the group filter, which reads contract.gr;
                // when cids are given it is not needed.
                if ( Utils.isBlankString(cids) && groups != 0) {
                    contractJoin = " INNER JOIN contract ON contract.id = status.cid ";
                }
                // A status row overlaps the month when it starts no later than the month end and
                // ends no earlier than the month start; a null date counts as open.
                String query =
                        "SELECT status.cid, status.date1, status.date2, status.status " +
                                "FROM contract_status AS status " +
                                "LEFT JOIN contract_module ON status.cid=contract_module.cid " +
                                contractJoin +
                                "WHERE status.status IN (" + Utils.toString( suspendStatusSet ) + ")" +
                                    "AND (status.date1 IS NULL OR status.date1<=?) " +
                                    "AND (status.date2 IS NULL OR status.date2>=?) " +
                                    "AND contract_module.mid=" + mid;

                List<Integer> cidList = new ArrayList<>();
                // Adds one placeholder per listed id, bound after the two dates; e.g. "3,7" adds
                // "IN (?,?)" with the values at indices 3 and 4.
                if ( Utils.notBlankString(cids) ) {
                    cidList = Utils.toIntegerList( cids );
                    StringBuilder placeholders = new StringBuilder();
                    for ( int i = 0; i < cidList.size(); i++ ) {
                        if ( i > 0 ) {
                            placeholders.append( ',' );
                        }
                        placeholders.append( '?' );
                    }
                    query += " AND status.cid IN (" + placeholders + ")";
                } else if ( groups != 0 ) {
                    query += " AND contract.gr&" + groups + ">0";
                }

                // Ordering by cid and start date leaves each period list in start-date order.
                query += " ORDER BY status.cid, status.date1";

                PreparedStatement ps = con.prepareStatement( query );
                ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( endMonth ) );
                ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( startMonth ) );
                int paramIndex = 3;
                for ( Integer cidValue : cidList ) {
                    ps.setInt( paramIndex++, cidValue );
                }
                ResultSet rs = ps.executeQuery();
                while( rs.next() )
                {
                    int cid = rs.getInt( 1 );
                    // Example: for a month from the 1st to the 31st, a row running from the
                    // previous month's 20th with an open end is stored as the 1st to the 31st.
                    Period period = new Period( trimByMonthStart( rs.getDate( 2 ) ), trimByMonthEnd( rs.getDate( 3 ) ) );
                    int status = rs.getInt( 4 );

                    Map<Integer, List<Period>> contractSuspendMap = suspendMap.get( cid );
                    if( contractSuspendMap == null )
                        suspendMap.put( cid, contractSuspendMap = new HashMap<Integer, List<Period>>( 2 ) );

                    List<Period> periodList = contractSuspendMap.get( status );
                    if( periodList == null )
                        contractSuspendMap.put( status, periodList = new ArrayList<Period>( 2 ) );

                    periodList.add( period );
                }
                rs.close();
                ps.close();
            }
            catch( SQLException e )
            {
                throw new BGException( e );
            }
        }

        suspendPeriodsMap = suspendMap;
    }

    /**
     * Together with trimByMonthStart, clamps a date into the month: a null end, or one later than
     * endMonth, becomes endMonth.
     */
    private Date trimByMonthEnd( Date date )
    {
        if( date == null || TimeUtils.dateBefore( endMonth.getTime(), date ) )
        {
            date = endMonth.getTime();
        }
        return date;
    }

    private Date trimByMonthStart( Date date1 )
    {
        if( date1 == null || TimeUtils.dateBefore( date1, startMonth.getTime() ) )
        {
            date1 = startMonth.getTime();
        }
        return date1;
    }

    /**
     * These setters replace the lookup maps read from settings at construction, and the getters
     * then read the new maps.
     */
    public void setModuleAmountMap( Map<Integer, ModuleAmount> moduleAmountMap )
    {
        this.moduleAmountMap = moduleAmountMap;
    }

    public void setModuleAccountMap( Map<Integer, ModuleAccount> moduleAccountMap )
    {
        this.moduleAccountMap = moduleAccountMap;
    }

    public void setModuleQuantityMap( Map<Integer, ModuleQuantity> moduleQuantityMap )
    {
        this.moduleQuantityMap = moduleQuantityMap;
    }
}
