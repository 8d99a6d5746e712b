/* Stand-in for the billing host: an event delivered through the host's event queue; here both are delivered in-process. */
package ru.seltevo.bgbilling.kernel.event;

public abstract class QueueEvent
    extends Event
{
    protected QueueEvent()
    {
    }

    protected QueueEvent( int moduleId, int contractId, int userId )
    {
        super( moduleId, contractId, userId );
    }
}
