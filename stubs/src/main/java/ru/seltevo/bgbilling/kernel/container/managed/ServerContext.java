/* Stand-in for the billing host: the server's unit of work on the current thread. */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class ServerContext
    extends ThreadContext
{
    private final ConnectionSet connectionSet;

    public ServerContext( ConnectionSet connectionSet )
    {
        this.connectionSet = connectionSet;
    }

    public ConnectionSet getConnectionSet()
    {
        return connectionSet;
    }

    public Connection getConnection()
    {
        return connectionSet.getConnection();
    }

    public void commit()
        throws SQLException
    {
        getConnection().commit();
    }
}
