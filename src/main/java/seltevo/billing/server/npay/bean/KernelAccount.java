/*
 * Sums a contract's charges from contract_account for the year and month of from, each row rounded
 * to two places before summing. Listed service ids narrow the sum when present. Neither to nor the
 * day of from plays any part, so the whole month is counted.
 */
package seltevo.billing.server.npay.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import ru.seltevo.common.Utils;

public class KernelAccount
    extends ModuleAccount
{
    @Override
    public BigDecimal getPeriodAccount( Connection con, int cid, Calendar from, Calendar to ) {
        BigDecimal result = BigDecimal.ZERO;
        try{
            String query = "SELECT SUM( ROUND(summa, 2) ) FROM contract_account WHERE cid=? AND yy=? AND mm=?";
            if( Utils.notBlankString( getSids() ) ){
                query += " AND sid IN (" + getSids() + ")";
            }
            PreparedStatement ps = con.prepareStatement( query );
            ps.setInt( 1, cid );
            ps.setInt( 2, from.get( Calendar.YEAR ) );
            // Calendar.MONTH counts from 0, so January is queried as mm=1.
            ps.setInt( 3, from.get( Calendar.MONTH )+1 );

            ResultSet rs = ps.executeQuery();
            if( rs.next() ){
                result = Utils.maskNull( rs.getBigDecimal( 1 ) );
            }
            rs.close();
            ps.close();
        }catch(Exception e){
            throw new IllegalStateException(e);
        }
        return result;
    }
}
