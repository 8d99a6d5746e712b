/* Stand-in for the billing host: the modules switched on for a contract (contract_module). */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;

public class ContractModuleManager
{
    private final Connection con;

    public ContractModuleManager( Connection con )
    {
        this.con = con;
    }

    public Set<Integer> getContractModuleSet( int cid )
        throws BGException
    {
        Set<Integer> result = new HashSet<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT mid FROM contract_module WHERE cid=?" ) )
        {
            ps.setInt( 1, cid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                result.add( rs.getInt( 1 ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }
}
