/* Stand-in for the billing host: a contract event that is first sent as a check, in which a module may set an error. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.Event;

public abstract class CheckableEvent
    extends Event
{
    private final boolean check;
    private String error;

    protected CheckableEvent( int contractId, boolean check )
    {
        super( 0, contractId, 0 );
        this.check = check;
    }

    public boolean isCheck()
    {
        return check;
    }

    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }
}
