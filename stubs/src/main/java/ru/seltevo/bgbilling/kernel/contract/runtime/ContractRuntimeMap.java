/* Stand-in for the billing host: gives a contract's runtime data, read from the contract tables each time. */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.sql.ConnectionSet;
import seltevo.billing.server.contract.bean.ContractModuleManager;

public class ContractRuntimeMap
{
    private static final ContractRuntimeMap INSTANCE = new ContractRuntimeMap();

    public static ContractRuntimeMap getInstance()
    {
        return INSTANCE;
    }

    public ContractRuntime getContractRuntime( ConnectionSet connectionSet, int cid )
        throws BGException
    {
        return getContractRuntime( connectionSet.getConnection(), cid );
    }

    public ContractRuntime getContractRuntime( Connection con, int cid )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT domainId FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, cid );
            ResultSet rs = ps.executeQuery();
            return new ContractRuntime( new ContractModuleManager( con ).getContractModuleSet( cid ), rs.next() ? rs.getInt( 1 ) : 0 );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
