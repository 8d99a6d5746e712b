/* Stand-in for the billing host: an event of named parameters that modules send each other. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.event.Event;

public class CommonEvent
    extends Event
{
    private final Map<String, Object> parameters = new HashMap<>();

    public CommonEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }

    public Object getParameter( String name )
    {
        return parameters.get( name );
    }

    public void setParameter( String name, Object value )
    {
        parameters.put( name, value );
    }
}
