/*
 * Sums the charges of a contract's dial-up sessions over a period. It joins the month's
 * session_account charges to their sessions, and the sessions to logins, which carry the contract
 * id. The month tables are picked by the from date alone. Bounds on session start are added to the
 * SQL only when the period does not begin on the first day or end on the last day of that month. A
 * missing log_session table yields zero without a query.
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

public class DialUpModuleAccount
    extends ModuleAccount
{
    @Override
    public BigDecimal getPeriodAccount( Connection con, int cid, Calendar from, Calendar to ){
        BigDecimal result = BigDecimal.ZERO;
        try{
            String sessionAccountTable = ServerUtils.getModuleMonthTableName("session_account", from.getTime(), getMid() );
            String sessionTable = ServerUtils.getModuleMonthTableName("log_session", from.getTime(), getMid() );
            String loginTable = "user_login_"+getMid();
            if( ServerUtils.tableExists( con, sessionTable ) ){
                StringBuilder query = new StringBuilder( 200 );
                query.append( "SELECT ROUND(SUM(summa), 2) FROM " );
                query.append( sessionAccountTable );
                query.append( " AS session_account INNER JOIN " );
                query.append( sessionTable );
                query.append( " AS session ON session_account.session_id=session.id INNER JOIN " );
                query.append( loginTable );
                query.append( " AS login ON session.lid=login.id " );

                query.append( " WHERE login.cid=? " );
                // A start on day 1 adds no lower bound; from on the 5th adds session_start >= the
                // 5th as a quoted literal.
                if( from.get( Calendar.DAY_OF_MONTH ) != 1 ){
                    query.append( " AND session.session_start>='" );
                    query.append( TimeUtils.formatSQLDate( from.getTime() ) );
                    query.append( "'" );
                }
                // The bound is the day after to with a strict <, so sessions started at any time
                // on the to day still count: to on the 20th gives < the 21st. If to is the month's
                // last day, no bound is added.
                if( to.get( Calendar.DAY_OF_MONTH ) != to.getActualMaximum( Calendar.DAY_OF_MONTH ) ){
                    Calendar afterTo = (Calendar)to.clone();
                    afterTo.add( Calendar.DAY_OF_MONTH, 1 );
                    query.append( " AND session.session_start<'" );
                    query.append( TimeUtils.formatSQLDate( afterTo.getTime() ) );
                    query.append( "'" );
                }

                // Service ids are optional here; without them every charge of the contract in that
                // month is summed.
                if( Utils.notBlankString( getSids() ) ){
                    query.append( " AND session_account.sid IN ( " );
                    query.append( getSids() );
                    query.append( " ) " );
                }

                PreparedStatement ps = con.prepareStatement( query.toString() );
                ps.setInt( 1, cid );

                ResultSet rs = ps.executeQuery();
                if( rs.next() ){
                    // SUM over no matching rows is SQL NULL, which goes through Utils.maskNull
                    // before it is returned.
                    result = Utils.maskNull( rs.getBigDecimal( 1 ) );
                }
                rs.close();
                ps.close();
            }
        }catch(Exception e){
            // Any error is thrown, so a failed read is never taken for zero.
            throw new IllegalStateException(e);
        }
        return result;
    }
}
