/*
 * Stand-in for the billing host: the server launcher's contract commands.
 *   event <Event> cid=N [check=true] [name=value]...  publish one contract event, print what it carries after delivery
 *   export <cid>                                       the contract's export: each started module's rows of it
 *   object <oid>                                       the lines that the started modules add to the object's card
 *   status <mid> <cid>                                 the contract's status and the module instance's status of it
 */
package seltevo.billing.standin;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.CommonEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWebMessagesEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.SystemLimitChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.object.bean.ModuleEntity;

public class ContractCommands
{
    /**
     * Builds the named event from the fields and delivers it in one unit of work (its listeners,
     * the started modules' moduleAction), committed after. Fields: cid, check; close: date; wrap:
     * to_cid, date_close, date_open, object.&lt;old oid&gt;=&lt;new oid&gt;, entity.&lt;emid&gt;:&lt;eid&gt;=&lt;new eid&gt;;
     * create: data (the pattern's data XML), date1, date2; object move: oid; common: mid and its
     * parameters, a whole number as Integer, a dd.MM.yyyy date as Date, else the text; balance changed,
     * limit changed and web messages: cid only.
     */
    public static Event publish( String name, Map<String, String> fields )
        throws Exception
    {
        ModuleBase.startModules();
        int cid = Utils.parseInt( fields.remove( "cid" ), 0 );
        boolean check = Boolean.parseBoolean( fields.remove( "check" ) );
        Event event;
        switch( name )
        {
            case "ContractCloseEvent":
                event = new ContractCloseEvent( cid, date( fields.get( "date" ) ), check );
                break;
            case "ContractWrapEvent":
                ContractWrapEvent wrap = new ContractWrapEvent( cid, Utils.parseInt( fields.get( "to_cid" ) ), date( fields.get( "date_close" ) ),
                                                                date( fields.get( "date_open" ) ), check );
                fields.forEach( ( key, value ) -> {
                    if( key.startsWith( "object." ) )
                    {
                        wrap.getObjectMap().put( Utils.parseInt( key.substring( 7 ) ), Utils.parseInt( value ) );
                    }
                    else if( key.startsWith( "entity." ) )
                    {
                        wrap.getEntityMap().put( key.substring( 7 ), Utils.parseInt( value ) );
                    }
                } );
                event = wrap;
                break;
            case "ContractDeleteEvent":
                event = new ContractDeleteEvent( cid, check );
                break;
            case "ContractCreateEvent":
                ContractCreateEvent.Pattern pattern = new ContractCreateEvent.Pattern( DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse( new InputSource( new StringReader( fields.get( "data" ) ) ) ) );
                event = new ContractCreateEvent( cid, pattern, date( fields.get( "date1" ) ), date( fields.get( "date2" ) ), check );
                break;
            case "ObjectMoveEvent":
                event = new ObjectMoveEvent( cid, Utils.parseInt( fields.get( "oid" ) ) );
                break;
            case "ContractBalanceChangedEvent":
                event = new ContractBalanceChangedEvent( cid );
                break;
            case "SystemLimitChangedEvent":
                event = new SystemLimitChangedEvent( cid );
                break;
            case "ContractWebMessagesEvent":
                event = new ContractWebMessagesEvent( cid );
                break;
            case "CommonEvent":
                CommonEvent common = new CommonEvent( Utils.parseInt( fields.remove( "mid" ) ), cid, 0 );
                fields.forEach( ( key, value ) -> common.setParameter( key, value.matches( "-?\\d+" ) ? Integer.valueOf( value )
                                                                             : value.matches( "\\d\\d\\.\\d\\d\\.\\d{4}" ) ? date( value ) : value ) );
                event = common;
                break;
            default:
                throw new IllegalArgumentException( "No event " + name );
        }
        ConnectionSet connectionSet = ConnectionSet.newInstance( Setup.getSetup(), false );
        ServerContext context = new ServerContext( connectionSet );
        ThreadContext.set( context );
        try
        {
            EventProcessor.getInstance().request( event );
            context.commit();
            EventProcessor.getInstance().deliverAfterCommit();
            context.commit();
        }
        finally
        {
            ThreadContext.set( null );
            connectionSet.recycle();
        }
        return event;
    }

    /** What the event carries: name=value a line for each of its getters, by name. */
    public static String describe( Event event )
        throws Exception
    {
        Map<String, Object> values = new TreeMap<>();
        for( Method method : event.getClass().getMethods() )
        {
            String property = method.getName().replaceFirst( "^(get|is)", "" );
            if( method.getParameterCount() == 0 && !property.equals( method.getName() ) && method.getDeclaringClass() != Object.class )
            {
                values.put( Character.toLowerCase( property.charAt( 0 ) ) + property.substring( 1 ), method.invoke( event ) );
            }
        }
        StringBuilder result = new StringBuilder();
        values.forEach( ( key, value ) -> result.append( key ).append( '=' ).append( value ).append( '\n' ) );
        return result.toString();
    }

    /** The contract's export: a tables element with each started module's rows of the contract. */
    public static String export( int cid )
        throws Exception
    {
        StringWriter result = new StringWriter();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter( result );
            writer.writeStartElement( "tables" );
            for( Map.Entry<Integer, ModuleBase> module : ModuleBase.startModules().entrySet() )
            {
                module.getValue().serializeContract( con, cid, module.getKey(), writer, false );
            }
            writer.writeEndElement();
            writer.close();
        }
        return result.toString();
    }

    /** The lines that the started modules add to the object's card, one a line. */
    public static String objectEntities( int objectId )
        throws Exception
    {
        StringBuilder result = new StringBuilder();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            for( Map.Entry<Integer, ModuleBase> module : ModuleBase.startModules().entrySet() )
            {
                for( ModuleEntity entity : module.getValue().getObjectEntities( con, module.getKey(), objectId ) )
                {
                    result.append( entity ).append( '\n' );
                }
            }
        }
        return result.toString();
    }

    /** The contract's status, and what the module instance gives as its status of the contract (getStatus). */
    public static String status( int mid, int cid )
        throws Exception
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            return "status=" + new ContractManager( con ).getContractById( cid ).getStatus() + "\ngetStatus="
                   + ModuleBase.startModules().get( mid ).getStatus( con, mid, cid ) + "\n";
        }
    }

    /** The dd.MM.yyyy date, null for none. */
    static Date date( String value )
    {
        try
        {
            return value == null ? null : new SimpleDateFormat( "dd.MM.yyyy" ).parse( value );
        }
        catch( ParseException e )
        {
            throw new IllegalArgumentException( "Not a dd.MM.yyyy date: " + value );
        }
    }
}
