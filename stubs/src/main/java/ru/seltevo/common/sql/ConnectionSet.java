/* Stand-in for the billing host: the connections that one unit of work uses, opened on demand. */
package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.server.util.Setup;

public class ConnectionSet
{
    private final Setup setup;
    private final boolean autoCommit;
    private Connection connection;

    public ConnectionSet( Setup setup, boolean autoCommit )
    {
        this.setup = setup;
        this.autoCommit = autoCommit;
    }

    public static ConnectionSet newInstance( Setup setup, boolean autoCommit )
    {
        return new ConnectionSet( setup, autoCommit );
    }

    public Connection getConnection()
    {
        if( connection == null )
        {
            connection = setup.getDBConnectionFromPool();
            try
            {
                connection.setAutoCommit( autoCommit );
            }
            catch( SQLException e )
            {
                throw new IllegalStateException( e );
            }
        }
        return connection;
    }

    /** Reads go through the same connection here. */
    public Connection getSlaveConnection()
    {
        return getConnection();
    }

    public void recycle()
    {
        try
        {
            if( connection != null )
            {
                connection.close();
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        connection = null;
    }
}
