/* Stand-in for the billing host: the event of a charging run (type 0 start, 1 done, 2 failed). */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.event.Event;

public class CalculateEvent
    extends Event
{
    private final int type;
    private final Date dateFrom;
    private final Date dateTo;
    private final Set<Integer> services;
    private final Set<Integer> contracts;
    private final String comment;

    public CalculateEvent( int type, int moduleId, int userId, Date dateFrom, Date dateTo, Set<Integer> services, Set<Integer> contracts, String comment )
    {
        super( moduleId, 0, userId );
        this.type = type;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.services = services;
        this.contracts = contracts;
        this.comment = comment;
    }

    @Override
    public String toString()
    {
        return super.toString() + " type=" + type + " period=" + dateFrom + " - " + dateTo + " services=" + services + " contracts=" + contracts + " comment=" + comment;
    }
}
