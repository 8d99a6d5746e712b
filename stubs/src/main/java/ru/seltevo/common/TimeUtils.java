/* Stand-in for the billing host: date and calendar helpers. Dates compare by day, and null is no date. */
package ru.seltevo.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeUtils
{
    public static String format( Calendar value, String pattern )
    {
        return value == null ? "" : format( value.getTime(), pattern );
    }

    public static String format( Date value, String pattern )
    {
        return value == null ? "" : new SimpleDateFormat( pattern ).format( value );
    }

    public static String formatDate( Date value )
    {
        return format( value, "dd.MM.yyyy" );
    }

    public static String formatDate( Calendar value )
    {
        return format( value, "dd.MM.yyyy" );
    }

    public static String formatSQLDate( Date value )
    {
        return format( value, "yyyy-MM-dd" );
    }

    public static String formatPeriod( Date date1, Date date2 )
    {
        return formatDate( date1 ) + " - " + formatDate( date2 );
    }

    public static String formatPeriod( Calendar date1, Calendar date2 )
    {
        return formatPeriod( convertCalendarToDate( date1 ), convertCalendarToDate( date2 ) );
    }

    /** Seconds as h:mm:ss. */
    public static String formatDeltaTime( long seconds )
    {
        return String.format( "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60 );
    }

    public static Date convertCalendarToDate( Calendar value )
    {
        return value == null ? null : value.getTime();
    }

    public static Calendar convertDateToCalendar( Date value )
    {
        if( value == null )
        {
            return null;
        }
        Calendar result = new GregorianCalendar();
        result.setTime( value );
        return result;
    }

    public static java.sql.Date convertDateToSqlDate( Date value )
    {
        return value == null ? null : new java.sql.Date( value.getTime() );
    }

    public static java.sql.Date convertCalendarToSqlDate( Calendar value )
    {
        return convertDateToSqlDate( convertCalendarToDate( value ) );
    }

    public static Calendar clear_HOUR_MIN_MIL_SEC( Calendar value )
    {
        value.set( Calendar.HOUR_OF_DAY, 0 );
        value.set( Calendar.MINUTE, 0 );
        value.set( Calendar.SECOND, 0 );
        value.set( Calendar.MILLISECOND, 0 );
        return value;
    }

    /** Compares the two calendars down to the given field only, e.g. Calendar.DATE for whole days. */
    public static int compare( Calendar value1, Calendar value2, int field )
    {
        int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };
        for( int f : fields )
        {
            int result = Integer.compare( value1.get( f ), value2.get( f ) );
            if( result != 0 || f == field )
            {
                return result;
            }
        }
        return 0;
    }

    public static boolean dateBefore( Calendar value1, Calendar value2 )
    {
        return value1 != null && value2 != null && compare( value1, value2, Calendar.DATE ) < 0;
    }

    public static boolean dateBefore( Date value1, Date value2 )
    {
        return dateBefore( convertDateToCalendar( value1 ), convertDateToCalendar( value2 ) );
    }

    public static boolean dateBeforeOrEq( Calendar value1, Calendar value2 )
    {
        return value1 != null && value2 != null && compare( value1, value2, Calendar.DATE ) <= 0;
    }

    public static boolean dateBeforeOrEq( Date value1, Date value2 )
    {
        return dateBeforeOrEq( convertDateToCalendar( value1 ), convertDateToCalendar( value2 ) );
    }

    /** True when the day lies between from and to, both included; a null bound is open. */
    public static boolean dateInRange( Calendar day, Calendar from, Calendar to )
    {
        return (from == null || dateBeforeOrEq( from, day )) && (to == null || dateBeforeOrEq( day, to ));
    }

    /** Whole months from value1 to value2: positive when value2 is in a later month. */
    public static int monthsDelta( Calendar value1, Calendar value2 )
    {
        return (value2.get( Calendar.YEAR ) - value1.get( Calendar.YEAR )) * 12 + value2.get( Calendar.MONTH ) - value1.get( Calendar.MONTH );
    }

    /** The first day of the month at 00:00. */
    public static Calendar getStartMonth( Calendar value )
    {
        Calendar result = clear_HOUR_MIN_MIL_SEC( (Calendar)value.clone() );
        result.set( Calendar.DAY_OF_MONTH, 1 );
        return result;
    }

    /** The last day of the month at 23:59:59.999. */
    public static Calendar getEndMonth( Calendar value )
    {
        Calendar result = getStartMonth( value );
        result.add( Calendar.MONTH, 1 );
        result.add( Calendar.MILLISECOND, -1 );
        return result;
    }

    public static Date getPrevDay( Date value )
    {
        return convertCalendarToDate( getPrevDay( convertDateToCalendar( value ) ) );
    }

    public static Calendar getPrevDay( Calendar value )
    {
        if( value == null )
        {
            return null;
        }
        Calendar result = (Calendar)value.clone();
        result.add( Calendar.DAY_OF_MONTH, -1 );
        return result;
    }
}
