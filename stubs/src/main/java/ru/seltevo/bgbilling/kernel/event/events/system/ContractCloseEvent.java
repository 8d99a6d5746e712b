/* Stand-in for the billing host: a contract is closed on a date. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;

public class ContractCloseEvent
    extends CheckableEvent
{
    private final Date date;

    public ContractCloseEvent( int contractId, Date date, boolean check )
    {
        super( contractId, check );
        this.date = date;
    }

    public Date getDate()
    {
        return date;
    }
}
