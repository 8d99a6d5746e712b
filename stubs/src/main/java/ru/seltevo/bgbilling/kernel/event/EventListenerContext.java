/* Stand-in for the billing host: what a listener gets beside the event, the connection of the unit of work. */
package ru.seltevo.bgbilling.kernel.event;

import java.sql.Connection;

public class EventListenerContext
{
    private final Connection connection;

    public EventListenerContext( Connection connection )
    {
        this.connection = connection;
    }

    public Connection getConnection()
    {
        return connection;
    }
}
