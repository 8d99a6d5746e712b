/*
 * Stand-in for the billing host: runs one action request of a module in one unit of work and
 * answers <data status="ok|message|error">.
 */
package seltevo.billing.server;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;

public class ActionDispatcher
{
    private static final Logger log = Logger.getLogger( ActionDispatcher.class );

    /**
     * Runs the action Action&lt;action&gt; of the module; the parameters mid, cid and uid fill the
     * action's fields, and all of them are its parameters.
     */
    public static Document dispatch( String module, String action, Map<String, String> parameters )
    {
        Document document;
        try
        {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch( ParserConfigurationException e )
        {
            throw new IllegalStateException( e );
        }
        Element root = document.createElement( "data" );
        document.appendChild( root );

        Setup setup = Setup.getSetup();
        ConnectionSet connectionSet = ConnectionSet.newInstance( setup, false );
        ThreadContext.set( new ServerContext( connectionSet ) );
        try
        {
            ModuleBase.startModules();
            ActionBase actionBase = findAction( module, action );
            actionBase.con = connectionSet.getConnection();
            actionBase.mid = Utils.parseInt( parameters.get( "mid" ), 0 );
            actionBase.cid = Utils.parseInt( parameters.get( "cid" ), 0 );
            actionBase.userID = Utils.parseInt( parameters.get( "uid" ), 0 );
            actionBase.setup = setup;
            actionBase.moduleSetup = actionBase.mid > 0 ? setup.getModuleSetup( actionBase.mid ) : new Preferences();
            actionBase.parameters.putAll( parameters );
            actionBase.rootNode = root;

            actionBase.doAction();
            actionBase.con.commit();
            EventProcessor.getInstance().deliverAfterCommit();
            actionBase.con.commit();
            root.setAttribute( "status", "ok" );
        }
        catch( Exception e )
        {
            EventProcessor.getInstance().discardAfterCommit();
            try
            {
                connectionSet.getConnection().rollback();
            }
            catch( Exception rollbackError )
            {
                log.error( rollbackError.getMessage(), rollbackError );
            }
            while( root.getFirstChild() != null )
            {
                root.removeChild( root.getFirstChild() );
            }
            root.setAttribute( "status", e instanceof BGMessageException ? "message" : "error" );
            root.setTextContent( String.valueOf( e.getMessage() ) );
            if( !(e instanceof BGMessageException) )
            {
                log.error( e.getMessage(), e );
            }
        }
        finally
        {
            ThreadContext.set( null );
            connectionSet.recycle();
        }
        return document;
    }

    /** Looks for the action class in the action subpackage of each of the module's server packages. */
    private static ActionBase findAction( String module, String action )
        throws ReflectiveOperationException
    {
        ModuleBase moduleBase = (ModuleBase)Class.forName( "seltevo.billing.server." + module + ".Module" ).getDeclaredConstructor().newInstance();
        for( String serverPackage : moduleBase.getServerPackages() )
        {
            try
            {
                return (ActionBase)Class.forName( serverPackage + ".action.Action" + action ).getDeclaredConstructor().newInstance();
            }
            catch( ClassNotFoundException e )
            {
                // not in this package: try the next one
            }
        }
        throw new ClassNotFoundException( "No action " + action + " in module " + module );
    }
}
