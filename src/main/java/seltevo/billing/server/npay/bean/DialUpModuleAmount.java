/*
 * Reads a contract's summed amount from a module's session_detail month table, for one day or for
 * an inclusive range of days, limited to the configured service ids. The month table is chosen by
 * day or by from. A missing table yields zero without a query, and any SQL error is rethrown
 * unchecked.
 */
package seltevo.billing.server.npay.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class DialUpModuleAmount
    extends ModuleAmount
{
    @Override
    public long getDayAmount( Connection con, int cid, Calendar day ){
        long result = 0;
        // mid and sids are inherited ModuleAmount fields, which ModuleAmountManager fills from the
        // module setup.
        String tableName = ServerUtils.getModuleMonthTableName("session_detail", day.getTime(), mid );
        if( ServerUtils.tableExists( con, tableName ) ){
            try{
                // TO_DAYS compares by calendar day, so the time part of dtime is ignored. Sids are
                // inserted as written; a blank value gives invalid SQL, which is thrown.
                String query = "SELECT SUM(amount) FROM "+tableName+" WHERE cid=? AND TO_DAYS(dtime)=TO_DAYS(?) AND sid IN ( "+sids+")";
                PreparedStatement ps = con.prepareStatement( query );
                ps.setInt( 1, cid );
                ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( day ) );
                ResultSet rs = ps.executeQuery();
                if( rs.next() ){
                    // getLong returns 0 for the NULL that SUM gives when no rows match, so no rows
                    // and a true zero look the same.
                    result = rs.getLong( 1 );
                }
                rs.close();
                ps.close();
            }catch(Exception e){
                throw new IllegalStateException(e);
            }
        }
        return result;
    }
    @Override
    public long getPeriodAmount( Connection con, int cid, Calendar from, Calendar to ){
        long result = 0;
        // Only from picks the table, so rows in the month of to are read only when from falls in
        // that same month.
        String tableName = ServerUtils.getModuleMonthTableName("session_detail", from.getTime(), mid );
        if( ServerUtils.tableExists( con, tableName ) ){
            try{
                // Both ends are inclusive by calendar day: from on the 3rd and to on the 10th
                // cover dtime days 3 through 10.
                String query = "SELECT SUM(amount) FROM "+tableName+" WHERE cid=? AND TO_DAYS(dtime)>=TO_DAYS(?) AND TO_DAYS(dtime)<=TO_DAYS(?) AND sid IN ( "+sids+")";
                PreparedStatement ps = con.prepareStatement( query );
                ps.setInt( 1, cid );
                ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( from ) );
                ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( to ) );
                ResultSet rs = ps.executeQuery();
                if( rs.next() ){
                    result = rs.getLong( 1 );
                }
                rs.close();
                ps.close();
            }catch(Exception e){
                throw new IllegalStateException(e);
            }
        }
        return result;
    }
}
