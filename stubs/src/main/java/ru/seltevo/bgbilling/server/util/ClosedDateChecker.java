/*
 * Stand-in for the billing host: the closed period. The server setting closed.period.date
 * (dd.MM.yyyy) closes every day up to and including that date; without it nothing is closed.
 */
package ru.seltevo.bgbilling.server.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;

public class ClosedDateChecker
{
    private static final ClosedDateChecker INSTANCE = new ClosedDateChecker();

    public static ClosedDateChecker getInstance()
    {
        return INSTANCE;
    }

    /** The last closed day, or null when no period is closed. */
    public Calendar getClosePeriodDate( int type )
    {
        String value = Setup.getSetup().get( "closed.period.date" );
        try
        {
            return value == null ? null : TimeUtils.convertDateToCalendar( new SimpleDateFormat( "dd.MM.yyyy" ).parse( value.trim() ) );
        }
        catch( ParseException e )
        {
            throw new IllegalStateException( "closed.period.date is not a dd.MM.yyyy date: " + value );
        }
    }

    /** The last closed day when the action's changes are checked, which every action and user is here. */
    public static Calendar getClosePeriodDateIfChecking( String action, int mid, int userId )
    {
        return INSTANCE.getClosePeriodDate( 0 );
    }

    /**
     * Refuses a change of a period from old1..old2 to new1..new2 that changes any closed day; for
     * a new item both old dates are null. Null dates are open ends.
     */
    public static void checkDatesForUpdate( Calendar closed, Date old1, Date old2, Date new1, Date new2 )
        throws BGMessageException
    {
        boolean isNew = old1 == null && old2 == null;
        Date[] oldPart = isNew ? null : closedPart( closed, old1, old2 );
        Date[] newPart = closedPart( closed, new1, new2 );
        boolean same = oldPart == null ? newPart == null
                       : newPart != null && sameDay( oldPart[0], newPart[0] ) && sameDay( oldPart[1], newPart[1] );
        if( !same )
        {
            throw refused( closed );
        }
    }

    /** Refuses to remove an item that starts in the closed period. */
    public static void checkDatesForDelete( Calendar closed, Date date1 )
        throws BGMessageException
    {
        if( date1 == null || !TimeUtils.dateBefore( closed, TimeUtils.convertDateToCalendar( date1 ) ) )
        {
            throw refused( closed );
        }
    }

    /** The part of date1..date2 inside the closed period, or null when there is none. */
    private static Date[] closedPart( Calendar closed, Date date1, Date date2 )
    {
        Date end = date2 == null || TimeUtils.dateBefore( closed.getTime(), date2 ) ? closed.getTime() : date2;
        return date1 != null && TimeUtils.dateBefore( end, date1 ) ? null : new Date[] { date1, end };
    }

    private static boolean sameDay( Date date1, Date date2 )
    {
        return date1 == null ? date2 == null : date2 != null && TimeUtils.dateBeforeOrEq( date1, date2 ) && TimeUtils.dateBeforeOrEq( date2, date1 );
    }

    private static BGMessageException refused( Calendar closed )
    {
        return new BGMessageException( "Изменения в закрытом периоде (по " + TimeUtils.formatDate( closed ) + ") запрещены" );
    }
}
