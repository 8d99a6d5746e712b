/* Stand-in for the billing host: delivers events in-process to the listeners registered for their class. */
package ru.seltevo.bgbilling.kernel.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

public class EventProcessor
{
    private static final Logger log = Logger.getLogger( EventProcessor.class );
    private static final EventProcessor INSTANCE = new EventProcessor();

    private final Map<Class<?>, List<EventListener<?>>> listeners = new ConcurrentHashMap<>();
    private final ThreadLocal<List<Event>> afterCommit = ThreadLocal.withInitial( ArrayList::new );

    public static EventProcessor getInstance()
    {
        return INSTANCE;
    }

    public <E extends Event> void addListener( EventListener<E> listener, Class<E> eventClass )
    {
        listeners.computeIfAbsent( eventClass, k -> new CopyOnWriteArrayList<>() ).add( listener );
    }

    public void publish( Event event )
        throws BGException
    {
        deliver( event );
    }

    /** Held until the unit of work on this thread commits (deliverAfterCommit). */
    public void publishAfterCommit( Event event )
    {
        afterCommit.get().add( event );
    }

    /** Runs the event's listeners and gives it back with what they set. */
    public Event request( Event event )
        throws BGException
    {
        deliver( event );
        return event;
    }

    /** Delivers the events held by publishAfterCommit; the dispatcher calls it after the commit. */
    public void deliverAfterCommit()
        throws BGException
    {
        List<Event> events = new ArrayList<>( afterCommit.get() );
        afterCommit.get().clear();
        for( Event event : events )
        {
            deliver( event );
        }
    }

    /** Drops the held events of a unit of work that failed. */
    public void discardAfterCommit()
    {
        afterCommit.get().clear();
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void deliver( Event event )
        throws BGException
    {
        log.info( "Event " + event );
        ServerContext context = ServerContext.get();
        ConnectionSet connectionSet = context != null ? context.getConnectionSet() : ConnectionSet.newInstance( Setup.getSetup(), true );
        try
        {
            EventListenerContext listenerContext = new EventListenerContext( connectionSet.getConnection() );
            for( Map.Entry<Class<?>, List<EventListener<?>>> entry : listeners.entrySet() )
            {
                if( entry.getKey().isInstance( event ) )
                {
                    for( EventListener listener : entry.getValue() )
                    {
                        listener.notify( event, listenerContext );
                    }
                }
            }
        }
        finally
        {
            if( context == null )
            {
                connectionSet.recycle();
            }
        }
    }
}
