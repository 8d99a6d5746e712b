/*
 * Sums the amounts a contract recorded in a module's ipn_contract_data month table, for one date
 * or for an inclusive date range, limited to the configured service ids. The table is chosen from
 * day or from. A missing table gives zero, and SQL errors are rethrown unchecked.
 */
package seltevo.billing.server.npay.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class IPNModuleAmount
    extends ModuleAmount
{
    @Override
    public long getDayAmount(Connection con, int cid, Calendar day) {
        long result = 0;
        String tableName = ServerUtils.getModuleMonthTableName("ipn_contract_data", day.getTime(), mid);
        if (ServerUtils.tableExists(con, tableName)) {
            try {
                // Sids are inserted as written, so a blank value gives invalid SQL, which is
                // thrown.
                String query = "SELECT SUM(amount) FROM " + tableName + " WHERE cid=? AND dt=? AND sid IN ( " + sids + ")";
                PreparedStatement ps = con.prepareStatement(query);
                ps.setInt(1, cid);
                // dt is compared for equality with a plain date value, with no day conversion as
                // in the session-based readers.
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(day));
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // A NULL sum from no matching rows is read by getLong as 0.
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
        // The table comes from the month of from only; to does not choose a table.
        String tableName = ServerUtils.getModuleMonthTableName("ipn_contract_data", from.getTime(), mid);
        if (ServerUtils.tableExists(con, tableName)) {
            try {
                // Both ends are inclusive: from the 1st to the 7th reads rows whose dt is any of
                // those seven days.
                String query = "SELECT SUM(amount) FROM " + tableName + " WHERE cid=? AND dt>=? AND dt<=? AND sid IN ( " + sids + ")";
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
