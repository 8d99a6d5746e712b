/* Stand-in for the billing host: reads contracts. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ContractManager
{
    private final Connection con;

    public ContractManager( Connection con )
    {
        this.con = con;
    }

    /** The contract, or null when there is none with this id. */
    public Contract getContractById( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title, date2, gr, mode, status, scid, sub_list, sub_mode, closesumma FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            if( !rs.next() )
            {
                return null;
            }
            Contract contract = new Contract();
            contract.setId( rs.getInt( 1 ) );
            contract.setTitle( rs.getString( 2 ) );
            contract.setDateTo( rs.getDate( 3 ) );
            contract.setGroups( rs.getLong( 4 ) );
            contract.setBalanceMode( rs.getInt( 5 ) );
            contract.setStatus( rs.getInt( 6 ) );
            contract.setSuperId( rs.getInt( 7 ) );
            contract.setDependSubList( rs.getString( 8 ) );
            contract.setSubMode( rs.getInt( 9 ) );
            contract.setBalanceLimit( rs.getBigDecimal( 10 ) );
            return contract;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void recycle()
    {
    }
}
