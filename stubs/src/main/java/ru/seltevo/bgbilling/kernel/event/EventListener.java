/* Stand-in for the billing host: a listener of one event class. */
package ru.seltevo.bgbilling.kernel.event;

import ru.seltevo.bgbilling.common.BGException;

public interface EventListener<E extends Event>
{
    void notify( E e, EventListenerContext ctx )
        throws BGException;
}
