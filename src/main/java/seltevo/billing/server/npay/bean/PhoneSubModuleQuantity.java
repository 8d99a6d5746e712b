/*
 * Lists the validity periods of a contract's type 1 phone items. It takes the contract's own items
 * and, for a sub-contract with scid>0 and sub_mode 1, the items of its parent scid as well. An
 * item is returned when its dates overlap from..to, where a NULL date means open-ended. A missing
 * table gives an empty list.
 */
package seltevo.billing.server.npay.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Period;

public class PhoneSubModuleQuantity
    extends ModuleQuantity
{
    @Override
    public List<Period> getPeriodQuantity(Connection con, int cid, Calendar from, Calendar to){
        String tableName = "phone_client_item_"+getMid();
        List<Period> result = new ArrayList<Period>();
        try{
            if( ServerUtils.tableExists( con, tableName ) ){
                // Overlap example: an item starting on the 10th with no end date is kept for from
                // on the 1st and to on the 31st. Since i.type=1 sits in the WHERE clause, a
                // contract with no joined item returns no row rather than a NULL period.
                String query = "SELECT i.date1, i.date2 FROM contract "
                                + "LEFT JOIN "+tableName+" as i "
                                + "ON i.cid=contract.id OR (contract.scid>0 AND contract.sub_mode=1 AND i.cid=contract.scid) "
                                + "WHERE contract.id=? AND (i.date1 IS NULL OR i.date1<=?) AND (i.date2 IS NULL OR i.date2>=?) AND i.type=1";
                PreparedStatement ps = con.prepareStatement( query );
                ps.setInt( 1, cid );
                ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( to ) );
                ps.setDate( 3, TimeUtils.convertCalendarToSqlDate( from ) );
                ResultSet rs = ps.executeQuery();
                while( rs.next() ){
                    result.add( new Period( rs.getDate( 1 ), rs.getDate( 2 ) ) );
                }
                rs.close();
                ps.close();
            }
        }catch(Exception ex){
            throw new IllegalStateException(ex);
        }
        return result;
    }
}
