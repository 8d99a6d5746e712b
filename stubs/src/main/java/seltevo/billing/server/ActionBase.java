/* Stand-in for the billing host: the base of the server actions that the dispatcher fills and runs. */
package seltevo.billing.server;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public abstract class ActionBase
{
    protected Connection con;
    protected int mid;
    protected int cid;
    protected int userID;
    protected Setup setup;
    protected Preferences moduleSetup;
    /** The answer's root element, data. */
    protected Element rootNode;
    protected ParameterMap parameters = new ParameterMap();

    public abstract void doAction()
        throws Exception;

    protected String getParameter( String name )
    {
        return parameters.get( name );
    }

    protected String getParameter( String name, String defaultValue )
    {
        return parameters.get( name, defaultValue );
    }

    protected int getIntParameter( String name, int defaultValue )
    {
        return parameters.getInt( name, defaultValue );
    }

    protected long getLongParameter( String name, long defaultValue )
    {
        return parameters.getLong( name, defaultValue );
    }

    protected boolean getBooleanParameter( String name, boolean defaultValue )
    {
        return parameters.getBoolean( name, defaultValue );
    }

    /** A dd.MM.yyyy date; null when it is missing or not a date. */
    protected Date getDateParameter( String name )
    {
        return getDateParameter( name, null );
    }

    protected Date getDateParameter( String name, Date defaultValue )
    {
        String value = getParameter( name );
        try
        {
            return Utils.isBlankString( value ) ? defaultValue : new SimpleDateFormat( "dd.MM.yyyy" ).parse( value.trim() );
        }
        catch( ParseException e )
        {
            return defaultValue;
        }
    }

    /** The period that the parameters date1 and date2 give. */
    protected Period getPeriod()
    {
        return new Period( getDateParameter( "date1" ), getDateParameter( "date2" ) );
    }

    /** Refuses a period whose end is before its start. */
    protected void checkPeriod( Date date1, Date date2 )
        throws BGMessageException
    {
        if( date1 != null && date2 != null && date2.before( date1 ) )
        {
            throw new BGMessageException( "Дата окончания периода раньше даты начала" );
        }
    }

    protected Element createElement( Element parent, String name )
    {
        Element element = parent.getOwnerDocument().createElement( name );
        parent.appendChild( element );
        return element;
    }

    /** Writes the text as one row element a line, under the parent. */
    protected void stringToLines( Element parent, String text )
    {
        if( text != null )
        {
            for( String line : text.split( "\r?\n", -1 ) )
            {
                createElement( parent, "row" ).setAttribute( "value", line );
            }
        }
    }

    /** Writes the items as list/item elements with their id and title. */
    protected void buildList( Element parent, List<? extends IdTitle> items )
    {
        Element list = createElement( parent, "list" );
        for( IdTitle item : items )
        {
            Element element = createElement( list, "item" );
            element.setAttribute( "id", String.valueOf( item.getId() ) );
            element.setAttribute( "title", item.getTitle() );
        }
    }
}
