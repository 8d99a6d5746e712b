/* Stand-in for the billing host: a contract's tariff option periods (rows of contract_tariff_option). */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContractTariffOptionList
{
    /** One option period; an open end is Long.MAX_VALUE. */
    private static class Item
    {
        final int option;
        final long from;
        final long to;

        Item( int option, long from, long to )
        {
            this.option = option;
            this.from = from;
            this.to = to;
        }
    }

    private final List<Item> items = new ArrayList<>();

    /** An empty list. */
    public ContractTariffOptionList()
    {
    }

    /** The contract's option periods that have not ended before dateFrom (all when it is null). */
    public static ContractTariffOptionList load( Connection con, int cid, Date dateFrom )
        throws SQLException
    {
        ContractTariffOptionList result = new ContractTariffOptionList();
        String query = "SELECT option_id, time_from, time_to FROM contract_tariff_option WHERE cid=? AND (time_to IS NULL OR time_to>=?) ORDER BY time_from";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, cid );
            ps.setTimestamp( 2, new Timestamp( dateFrom == null ? 0L : dateFrom.getTime() ) );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Timestamp to = rs.getTimestamp( 3 );
                result.items.add( new Item( rs.getInt( 1 ), rs.getTimestamp( 2 ).getTime(), to == null ? Long.MAX_VALUE : to.getTime() ) );
            }
        }
        return result;
    }

    /** How many periods of the option overlap from..to, both ends included. */
    public long count( int option, Date from, Date to )
    {
        long count = 0;
        for( Item item : items )
        {
            if( item.option == option && item.from <= to.getTime() && item.to >= from.getTime() )
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Milliseconds of from..to that the option covers, overlapping periods counted once: the sum of
     * (end - start) of the covered stretches, so an option over the whole of from..to gives to - from.
     */
    public long countMillis( int option, Date from, Date to )
    {
        List<long[]> parts = new ArrayList<>();
        for( Item item : items )
        {
            long start = Math.max( item.from, from.getTime() );
            long end = Math.min( item.to, to.getTime() );
            if( item.option == option && start <= end )
            {
                parts.add( new long[] { start, end } );
            }
        }
        parts.sort( ( a, b ) -> Long.compare( a[0], b[0] ) );

        long result = 0;
        long[] current = null;
        for( long[] part : parts )
        {
            if( current != null && part[0] <= current[1] )
            {
                current[1] = Math.max( current[1], part[1] );
                continue;
            }
            if( current != null )
            {
                result += current[1] - current[0];
            }
            current = part;
        }
        if( current != null )
        {
            result += current[1] - current[0];
        }
        return result;
    }
}
