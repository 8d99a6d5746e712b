/* Stand-in for the billing host: the old engine's node that passes a request dated within its period to its children. */
package seltevo.billing.server.tariff;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Data: date1, date2 as dd.MM.yyyy, a missing one open. The request parameter "date" (a Calendar or
 * a Date) must lie within them, both days included, for the children to get the request; a
 * "reset" request passes unchecked unless needCheckPeriodOnReset is set.
 */
public class PeriodTariffTreeNode
    extends DefaultTariffTreeNode
{
    protected boolean needCheckPeriodOnReset = false;

    private Calendar date1;
    private Calendar date2;

    @Override
    public void init( String data, int deep, int nodeId )
    {
        super.init( data, deep, nodeId );
        date1 = parseDate( getDataInHash().get( "date1" ) );
        date2 = parseDate( getDataInHash().get( "date2" ) );
    }

    @Override
    public void processRequest( TariffRequest request )
    {
        boolean reset = "reset".equals( request.getRequestParam( "action" ) );
        if( (reset && !needCheckPeriodOnReset) || inPeriod( request.getRequestParam( "date" ) ) )
        {
            processForChilds( request );
        }
    }

    private boolean inPeriod( Object date )
    {
        Calendar day = date instanceof Calendar ? (Calendar)date
                       : date instanceof Date ? TimeUtils.convertDateToCalendar( (Date)date ) : null;
        return day != null && TimeUtils.dateInRange( day, date1, date2 );
    }

    private static Calendar parseDate( String value )
    {
        if( Utils.isBlankString( value ) )
        {
            return null;
        }
        try
        {
            SimpleDateFormat format = new SimpleDateFormat( "dd.MM.yyyy" );
            format.setLenient( false );
            return TimeUtils.convertDateToCalendar( format.parse( value.trim() ) );
        }
        catch( ParseException e )
        {
            throw new IllegalArgumentException( "Not a date dd.MM.yyyy: " + value, e );
        }
    }
}
