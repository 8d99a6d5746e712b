/* Stand-in for the billing host: a contract is created from a pattern. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;

import org.w3c.dom.Document;

public class ContractCreateEvent
    extends CheckableEvent
{
    /** The contract pattern; its data holds the modules' settings for new contracts. */
    public static class Pattern
    {
        private final Document data;

        public Pattern( Document data )
        {
            this.data = data;
        }

        public Document getData()
        {
            return data;
        }
    }

    private final Pattern pattern;
    private final Date dateFrom;
    private final Date dateTo;

    public ContractCreateEvent( int contractId, Pattern pattern, Date dateFrom, Date dateTo, boolean check )
    {
        super( contractId, check );
        this.pattern = pattern;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Pattern getPattern()
    {
        return pattern;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }
}
