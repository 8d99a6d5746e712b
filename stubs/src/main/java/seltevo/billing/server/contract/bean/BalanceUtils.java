/* Stand-in for the billing host: contract balances (payments less charges) and the monthly charges. */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class BalanceUtils
    implements AutoCloseable
{
    private final Connection con;

    public BalanceUtils( Connection con )
    {
        this.con = con;
    }

    public BigDecimal getBalance( Date date, int cid )
        throws BGException
    {
        return getBalance( date, new ContractManager( con ).getContractById( cid ) );
    }

    /**
     * Payments up to the date less the charges up to its month, of the contract's balance: a
     * dependent sub contract's balance is its super contract's, which takes in its dependent sub
     * contracts (sub_list).
     */
    public BigDecimal getBalance( Date date, Contract contract )
        throws BGException
    {
        if( contract.isDependSub() )
        {
            return getBalance( date, contract.getSuperId() );
        }
        List<Integer> cids = new ArrayList<>( List.of( contract.getId() ) );
        if( contract.isSuper() )
        {
            cids.addAll( Utils.toIntegerList( contract.getDependSubList() ) );
        }
        List<Object> values = new ArrayList<>( cids );
        values.add( TimeUtils.convertDateToSqlDate( date ) );
        BigDecimal payments = sum( "SELECT SUM(summa) FROM contract_payment WHERE cid IN (" + placeholders( cids ) + ") AND dt<=?", values.toArray() );
        values.set( cids.size(), monthNumber( TimeUtils.convertDateToCalendar( date ) ) );
        BigDecimal charges = sum( "SELECT SUM(summa) FROM contract_account WHERE cid IN (" + placeholders( cids ) + ") AND yy*12+mm<=?", values.toArray() );
        return payments.subtract( charges );
    }

    /** The contract's charges for the services in the month of the date. */
    public BigDecimal getAccountSumma( int cid, Calendar month, String sids )
        throws BGException
    {
        List<Integer> services = Utils.toIntegerList( sids );
        List<Object> values = new ArrayList<>( List.of( cid, monthNumber( month ) ) );
        values.addAll( services );
        return sum( "SELECT SUM(summa) FROM contract_account WHERE cid=? AND yy*12+mm=? AND sid IN (" + placeholders( services ) + ")", values.toArray() );
    }

    /** Balances are computed when read here, so there is no stored balance to rebuild. */
    public void setBalanceFromAccount( int cid, Calendar month )
    {
    }

    /**
     * Replaces the month's charges of the services (for the contracts, or the groups, or all) by
     * those in the cache.
     */
    public void setAccount( Connection con, Logger log, Calendar month, ServiceCostCache costCache, String sids, String cids, long groups )
        throws SQLException
    {
        int yy = month.get( Calendar.YEAR );
        int mm = month.get( Calendar.MONTH ) + 1;
        List<Integer> services = Utils.toIntegerList( sids );
        List<Object> values = new ArrayList<>( List.of( yy, mm ) );
        values.addAll( services );
        String query = "DELETE contract_account FROM contract_account INNER JOIN contract ON contract.id=contract_account.cid"
                       + " WHERE yy=? AND mm=? AND sid IN (" + placeholders( services ) + ")";
        if( Utils.notBlankString( cids ) )
        {
            List<Integer> contracts = Utils.toIntegerList( cids );
            query += " AND cid IN (" + placeholders( contracts ) + ")";
            values.addAll( contracts );
        }
        else if( groups != 0 )
        {
            query += " AND contract.gr&?>0";
            values.add( groups );
        }
        try( PreparedStatement delete = con.prepareStatement( query );
             PreparedStatement insert = con.prepareStatement( "INSERT INTO contract_account (cid, yy, mm, sid, summa) VALUES (?, ?, ?, ?, ?)" ) )
        {
            bind( delete, values.toArray() );
            delete.executeUpdate();
            for( Map.Entry<Integer, Map<Integer, BigDecimal>> contract : costCache.getAmounts().entrySet() )
            {
                for( Map.Entry<Integer, BigDecimal> service : contract.getValue().entrySet() )
                {
                    bind( insert, contract.getKey(), yy, mm, service.getKey(), service.getValue() );
                    insert.executeUpdate();
                }
            }
        }
        log.info( "Charges written for " + costCache.getAmounts().size() + " contracts, month " + mm + "." + yy );
    }

    private static int monthNumber( Calendar month )
    {
        return month.get( Calendar.YEAR ) * 12 + month.get( Calendar.MONTH ) + 1;
    }

    /** One ? a value; an empty list gives NULL, which matches nothing. */
    private static String placeholders( List<Integer> values )
    {
        return values.isEmpty() ? "NULL" : String.join( ",", Collections.nCopies( values.size(), "?" ) );
    }

    private static void bind( PreparedStatement ps, Object... values )
        throws SQLException
    {
        for( int i = 0; i < values.length; i++ )
        {
            ps.setObject( i + 1, values[i] );
        }
    }

    private BigDecimal sum( String query, Object... values )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            bind( ps, values );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? Utils.maskNull( rs.getBigDecimal( 1 ) ) : BigDecimal.ZERO;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void close()
    {
    }
}
