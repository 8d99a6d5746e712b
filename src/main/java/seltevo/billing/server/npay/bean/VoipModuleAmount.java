/*
 * Totals the rounded session time of one contract, for one day or for a range of days, limited to
 * the inherited service ids and read from the module's monthly session log. Both methods choose
 * the table by month, return 0 when that table is missing or nothing matches, and wrap database
 * errors in IllegalStateException.
 */
package seltevo.billing.server.npay.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class VoipModuleAmount extends ModuleAmount {

    @Override
    public long getDayAmount(Connection con, int cid, Calendar day) {
        long result = 0;
        String tableName = ServerUtils.getModuleMonthTableName("log_session", day.getTime(), this.mid);
        if (ServerUtils.tableExists(con, tableName)) {
            try {
                // TO_DAYS compares day numbers, so a session at any time on the given day matches.
                String query = "SELECT SUM(round_session_time) FROM " + tableName +
                        " WHERE cid=? AND TO_DAYS(session_start)=TO_DAYS(?) AND sid IN ( " + this.sids + ")";
                PreparedStatement ps = con.prepareStatement(query);

                ps.setInt(1, cid);
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(day));
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    // getLong gives 0 for the NULL that SUM returns on no rows, so a day with no
                    // sessions gives 0.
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
        // Only the month of from picks the table; for example, 28 Feb to 3 Mar reads the February
        // table, so the March days add nothing.
        String tableName = ServerUtils.getModuleMonthTableName("log_session", from.getTime(), this.mid);
        if (ServerUtils.tableExists(con, tableName)) {
            try {
                String query = "SELECT SUM(round_session_time) FROM " + tableName +
                        " WHERE cid=? AND TO_DAYS(session_start)>=TO_DAYS(?) AND TO_DAYS(session_start)<=TO_DAYS(?)" +
                        " AND sid IN ( " + this.sids + ")";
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
