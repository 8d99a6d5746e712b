/* Stand-in for the billing host: an event delivered only inside this server; here both are delivered in-process. */
package ru.seltevo.bgbilling.kernel.event;

public abstract class LocalEvent
    extends Event
{
    protected LocalEvent()
    {
    }

    protected LocalEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }
}
