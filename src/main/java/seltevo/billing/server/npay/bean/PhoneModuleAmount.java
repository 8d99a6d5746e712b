/*
 * Sums the rounded session time of a contract's phone calls from the module's log_session month
 * table, for one day or for an inclusive range of days, limited to the configured service ids. A
 * missing table gives zero, and SQL errors are rethrown unchecked.
 */
package seltevo.billing.server.npay.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class PhoneModuleAmount
    extends ModuleAmount
{
    @Override
    public long getDayAmount(Connection con, int cid, Calendar day) {
        long result = 0;
        String tableName = ServerUtils.getModuleMonthTableName("log_session", day.getTime(), mid);
        if (ServerUtils.tableExists(con, tableName)) {
            try {
                // Rows are matched by the calendar day of the hour column. The sids text is
                // inserted as written, so a blank value makes the query fail.
                String query = "SELECT SUM(round_session_time) FROM " + tableName + " WHERE cid=? AND TO_DAYS(hour)=TO_DAYS(?) AND sid IN ( " + sids + ")";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(day));
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // The result is the summed round_session_time as a long; a NULL sum from no
                    // rows reads as 0.
                    result = rs.getLong(1);
                }
                rs.close();
                ps.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    @Override
    public long getPeriodAmount(Connection con, int cid, Calendar from, Calendar to) {
        long result = 0;
        // The table is chosen by from only, so rows in the month of to are read only when from
        // shares that month.
        String tableName = ServerUtils.getModuleMonthTableName("log_session", from.getTime(), mid);
        if (ServerUtils.tableExists(con, tableName)) {
            try {
                // Both bounds are inclusive by day: from on the 1st and to on the 15th cover the
                // hours of fifteen days.
                String query = "SELECT SUM(round_session_time) FROM " + tableName + " WHERE cid=? AND TO_DAYS(hour)>=TO_DAYS(?) AND TO_DAYS(hour)<=TO_DAYS(?) AND sid IN ( " + sids + ")";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(from));
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(to));
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    result = rs.getLong(1);
                }
                rs.close();
                ps.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }
}
