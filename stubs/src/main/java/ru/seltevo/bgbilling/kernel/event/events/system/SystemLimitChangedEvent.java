/* Stand-in for the billing host: a contract's balance limit changed. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.Event;

public class SystemLimitChangedEvent
    extends Event
{
    public SystemLimitChangedEvent( int contractId )
    {
        super( 0, contractId, 0 );
    }
}
