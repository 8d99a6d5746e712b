/* Stand-in for the billing host: an object is moved to another contract. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ObjectMoveEvent
    extends Event
{
    private final int objectId;

    public ObjectMoveEvent( int contractId, int objectId )
    {
        super( 0, contractId, 0 );
        this.objectId = objectId;
    }

    public int getObjectId()
    {
        return objectId;
    }
}
