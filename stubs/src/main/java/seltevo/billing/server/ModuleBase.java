/* Stand-in for the billing host: the server part of a module, started once for each module instance. */
package seltevo.billing.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.CheckableEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.CommonEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.contract.object.bean.ModuleEntity;

public abstract class ModuleBase
{
    /** The started module instances by module id. */
    private static final Map<Integer, ModuleBase> started = new TreeMap<>();

    public void start( Connection con, Context ctx, BGModule module )
        throws BGException
    {
    }

    /** Called with each contract event for each started module instance. */
    public void moduleAction( ServerContext ctx, int mid, Event event )
        throws Exception
    {
    }

    /** The packages whose action subpackage holds the module's actions. */
    public abstract String[] getServerPackages();

    /** Writes the module's rows of the contract into the contract export. */
    public void serializeContract( Connection con, int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent )
        throws SQLException, XMLStreamException
    {
    }

    /** The lines that the module adds to an object's card. */
    public List<ModuleEntity> getObjectEntities( Connection con, int mid, int objectId )
        throws BGException
    {
        return new ArrayList<>();
    }

    /** The module's status of the contract, shown with the contract's modules; none by default. */
    public String getStatus( Connection con, int mid, int cid )
        throws BGException
    {
        return "";
    }

    /**
     * Starts the instance of each module row not started yet (class seltevo.billing.server.&lt;name&gt;.Module;
     * rows of modules whose server part is not here are passed over), and hands it each contract
     * event (close, wrap, delete, create, object move, common) of the current unit of work.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static synchronized Map<Integer, ModuleBase> startModules()
        throws Exception
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool();
             Statement st = con.createStatement() )
        {
            ResultSet rs = st.executeQuery( "SELECT id, name FROM module ORDER BY id" );
            while( rs.next() )
            {
                int mid = rs.getInt( 1 );
                if( started.containsKey( mid ) )
                {
                    continue;
                }
                ModuleBase module;
                try
                {
                    module = (ModuleBase)Class.forName( "seltevo.billing.server." + rs.getString( 2 ) + ".Module" ).getDeclaredConstructor().newInstance();
                }
                catch( ClassNotFoundException e )
                {
                    continue;
                }
                module.start( con, null, new BGModule( mid, rs.getString( 2 ) ) );
                started.put( mid, module );
                EventListener toModule = ( e, listenerContext ) -> {
                    try
                    {
                        module.moduleAction( ServerContext.get(), mid, e );
                    }
                    catch( BGException ex )
                    {
                        throw ex;
                    }
                    catch( Exception ex )
                    {
                        throw new BGException( ex );
                    }
                };
                for( Class type : new Class[] { CheckableEvent.class, ObjectMoveEvent.class, CommonEvent.class } )
                {
                    EventProcessor.getInstance().addListener( toModule, type );
                }
            }
        }
        return started;
    }
}
