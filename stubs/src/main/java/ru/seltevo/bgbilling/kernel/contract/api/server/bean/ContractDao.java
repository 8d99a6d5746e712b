/* Stand-in for the billing host: reads contracts for the kernel's contract API. */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;

public class ContractDao
    implements AutoCloseable
{
    private final Connection con;

    public ContractDao( Connection con, int userId )
    {
        this.con = con;
    }

    /** The contract, or null when there is none with this id. */
    public Contract get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT status FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new Contract( id, rs.getInt( 1 ) ) : null;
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
