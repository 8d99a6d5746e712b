/*
 * Sums the session cost a contract ran up between two days, read from the module's monthly session
 * log for the month of the start day. It returns zero when that month's table doesn't exist or no
 * session matches, and turns any database error into IllegalStateException.
 */
package seltevo.billing.server.npay.bean;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class VoipModuleAccount extends ModuleAccount {

    @Override
    public BigDecimal getPeriodAccount(Connection con, int cid, Calendar from, Calendar to) {
        BigDecimal result = BigDecimal.ZERO;
        // Only the month of from chooses the table, so a range crossing into the next month counts
        // only the first month's sessions.
        String tableName = ServerUtils.getModuleMonthTableName("log_session", from.getTime(), this.getMid());
        if (ServerUtils.tableExists(con, tableName)) {
            StringBuilder query = new StringBuilder();
            PreparedStatement ps = null;
            try {
                query.append("SELECT SUM(session_cost) FROM ").append(tableName).append(
                        " WHERE cid=? AND DATE(session_start)>=? AND DATE(session_start)<=?");
                ps = con.prepareStatement(query.toString());

                from = (Calendar) from.clone();
                to = (Calendar) to.clone();

                ps.setInt(1, cid);
                ps.setDate(2, TimeUtils.convertCalendarToSqlDate(from));
                ps.setDate(3, TimeUtils.convertCalendarToSqlDate(to));
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                    result = Utils.maskNull(rs.getBigDecimal(1));

                ps.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

}
