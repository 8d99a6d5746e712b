/* Stand-in for the billing host: a contract's tariff trees for a module, each with its tariff period. */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.TimeUtils;

public class TariffModuleTreeSet
{
    /** A tariff period (null ends are open) and the tree in force in it. */
    public static class Entry
    {
        private final Date dateFrom;
        private final Date dateTo;
        private final TariffModuleTree tree;

        Entry( Date dateFrom, Date dateTo, TariffModuleTree tree )
        {
            this.dateFrom = dateFrom;
            this.dateTo = dateTo;
            this.tree = tree;
        }

        /** A new calendar at the start of the first day, or null. */
        public Calendar getCalendarFrom()
        {
            Calendar result = TimeUtils.convertDateToCalendar( dateFrom );
            return result == null ? null : TimeUtils.clear_HOUR_MIN_MIL_SEC( result );
        }

        /** A new calendar at the end (23:59:59.999) of the last day, or null. */
        public Calendar getCalendarTo()
        {
            Calendar result = TimeUtils.convertDateToCalendar( dateTo );
            if( result == null )
            {
                return null;
            }
            TimeUtils.clear_HOUR_MIN_MIL_SEC( result );
            result.add( Calendar.DAY_OF_MONTH, 1 );
            result.add( Calendar.MILLISECOND, -1 );
            return result;
        }

        public TariffModuleTree getTree()
        {
            return tree;
        }
    }

    private final List<Entry> entries;

    TariffModuleTreeSet( List<Entry> entries )
    {
        this.entries = entries;
    }

    /** The entries ordered by the start of their period. */
    public List<Entry> entries()
    {
        return entries;
    }
}
