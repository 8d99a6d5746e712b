/*
 * Stand-in for the billing host: the server launcher.
 *   schema                                  create the kernel tables, and the module's own table for each npay module row
 *   action <module> <Action> [name=value]... run one action request and print its XML answer
 *   task <class> [name=value]...            run one task with the name=value lines as its config;
 *                                           time=dd.MM.yyyy HH:mm sets the moment it runs for
 *   oldtree <treeId> <action> [name=value]... run one old tariff engine request over a stored tree and
 *                                           print it: the accepted flag, request and response parameters
 *   event|export|object|status ...          the contract commands (ContractCommands)
 * Each command but schema starts the module instances first.
 */
package seltevo.billing.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import seltevo.billing.server.ActionDispatcher;
import seltevo.billing.server.tariff.TariffModuleTree;
import seltevo.billing.server.tariff.TariffRequest;
import seltevo.billing.server.ModuleBase;

public class ServerLauncher
{
    public static void main( String[] args )
        throws Exception
    {
        String command = args.length > 0 ? args[0] : "";
        if( !"schema".equals( command ) )
        {
            ModuleBase.startModules();
        }
        switch( command )
        {
            case "schema":
                createSchema();
                break;
            case "action":
                System.out.println( toXml( ActionDispatcher.dispatch( args[1], args[2], parameters( args, 3 ) ) ) );
                break;
            case "task":
                runTask( args[1], parameters( args, 2 ) );
                break;
            case "oldtree":
                System.out.println( runOldTree( Integer.parseInt( args[1] ), args[2], parameters( args, 3 ) ) );
                break;
            case "event":
                System.out.print( ContractCommands.describe( ContractCommands.publish( args[1], parameters( args, 2 ) ) ) );
                break;
            case "export":
                System.out.println( ContractCommands.export( Integer.parseInt( args[1] ) ) );
                break;
            case "object":
                System.out.print( ContractCommands.objectEntities( Integer.parseInt( args[1] ) ) );
                break;
            case "status":
                System.out.print( ContractCommands.status( Integer.parseInt( args[1] ), Integer.parseInt( args[2] ) ) );
                break;
            default:
                System.err.println( "usage: schema | action <module> <Action> [name=value]... | task <class> [name=value]..."
                                    + " | oldtree <treeId> <action> [name=value]... | event <Event> cid=N [check=true] [name=value]..."
                                    + " | export <cid> | object <oid> | status <mid> <cid>" );
                System.exit( 2 );
        }
    }

    /** The name=value arguments from the index on, in their order. */
    static Map<String, String> parameters( String[] args, int from )
    {
        Map<String, String> result = new LinkedHashMap<>();
        for( String arg : Arrays.copyOfRange( args, from, args.length ) )
        {
            int pos = arg.indexOf( '=' );
            result.put( arg.substring( 0, pos ), arg.substring( pos + 1 ) );
        }
        return result;
    }

    /** The kernel tables, then the module's own table for each npay module row. */
    public static void createSchema()
        throws SQLException, IOException
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool();
             Statement st = con.createStatement() )
        {
            runScript( st, resource( "kernel-schema.sql" ) );
            String moduleTable = resource( "npay_service_object.sql" );
            ResultSet rs = con.createStatement().executeQuery( "SELECT id FROM module WHERE name='npay'" );
            while( rs.next() )
            {
                runScript( st, moduleTable.replace( "${mid}", String.valueOf( rs.getInt( 1 ) ) ) );
            }
        }
    }

    private static String resource( String name )
        throws IOException
    {
        try( InputStream in = ServerLauncher.class.getClassLoader().getResourceAsStream( name ) )
        {
            return new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }

    private static void runScript( Statement st, String script )
        throws SQLException
    {
        for( String sql : script.replaceAll( "(?m)^--.*$", "" ).split( ";" ) )
        {
            if( !sql.isBlank() )
            {
                st.execute( sql );
            }
        }
    }

    private static void runTask( String className, Map<String, String> config )
        throws Exception
    {
        TaskBase task = (TaskBase)Class.forName( className ).getDeclaredConstructor().newInstance();
        String time = config.remove( "time" );
        if( time != null )
        {
            task.setExecutingTime( TimeUtils.convertDateToCalendar( new SimpleDateFormat( "dd.MM.yyyy HH:mm" ).parse( time ) ) );
        }
        StringBuilder lines = new StringBuilder();
        config.forEach( ( key, value ) -> lines.append( key ).append( '=' ).append( value ).append( '\n' ) );
        task.initTask( Setup.getSetup(), 0, lines.toString() );
        task.startTask();
    }

    /** Runs one request of the old tariff engine over the mtree_node rows of the tree treeId. */
    public static TariffRequest runOldTree( int treeId, String action, Map<String, String> parameters )
        throws Exception
    {
        TariffRequest request = new TariffRequest();
        request.setRequestParam( "action", action );
        for( Map.Entry<String, String> entry : parameters.entrySet() )
        {
            request.setRequestParam( entry.getKey(), oldTreeValue( entry.getKey(), entry.getValue() ) );
        }
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            new TariffModuleTree( con, treeId ).processRequest( request );
        }
        return request;
    }

    /** A request parameter typed as the old engine's nodes read it; date is dd.MM.yyyy. */
    private static Object oldTreeValue( String name, String value )
    {
        if( name.equals( "sid" ) || name.equals( "month_days" ) || name.equals( "period_days" ) )
        {
            return Integer.valueOf( value );
        }
        if( name.startsWith( "amount_" ) )
        {
            return Long.valueOf( value );
        }
        if( name.startsWith( "account_" ) )
        {
            return new BigDecimal( value );
        }
        if( name.equals( "date" ) )
        {
            return ContractCommands.date( value );
        }
        return value;
    }

    public static String toXml( Document document )
        throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
        transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
        StringWriter writer = new StringWriter();
        transformer.transform( new DOMSource( document ), new StreamResult( writer ) );
        return writer.toString();
    }
}
