/* Stand-in for the billing host: the contract statuses that suspend a module's services (table contract_status_suspend). */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContext;

public class StatusCache
{
    private static final StatusCache INSTANCE = new StatusCache();

    public static StatusCache getInstance()
    {
        return INSTANCE;
    }

    /**
     * The statuses in which the module's services are suspended, read at each call: through the
     * current ServerContext's connection when there is one, otherwise through a connection of its own.
     */
    public Set<Integer> getModuleSuspendStatusSet( int mid )
    {
        ThreadContext context = ThreadContext.get();
        try
        {
            if( context instanceof ServerContext )
            {
                return readSuspendStatusSet( ((ServerContext)context).getConnection(), mid );
            }
            try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
            {
                return readSuspendStatusSet( con, mid );
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( "Cannot read the suspending statuses of module " + mid, e );
        }
    }

    private static Set<Integer> readSuspendStatusSet( Connection con, int mid )
        throws SQLException
    {
        Set<Integer> result = new LinkedHashSet<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT status FROM contract_status_suspend WHERE mid=? ORDER BY status" ) )
        {
            ps.setInt( 1, mid );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                result.add( rs.getInt( 1 ) );
            }
        }
        return result;
    }
}
