/* Stand-in for the billing host: builds a contract's tariff tree set from contract_tariff, module_tariff_tree and mtree_node. */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.server.contract.bean.ContractTariff;

/**
 * A tree's node types are looked up in the module's node type registry, the resource
 * "&lt;module name&gt;-tariff-nodes.properties" with the keys &lt;type&gt;.client and &lt;type&gt;.server.
 * The tree's root is its first row with parent_node 0; a node whose type has no server class is
 * left out together with the nodes below it.
 */
public class TariffModuleTreeSetDao
    implements AutoCloseable
{
    private static final Logger log = Logger.getLogger( TariffModuleTreeSetDao.class );

    private final Connection con;
    private final Map<Integer, TariffModuleTree> trees = new HashMap<>();
    private final Map<String, Properties> registries = new HashMap<>();

    public TariffModuleTreeSetDao( Connection con )
    {
        this.con = con;
    }

    /**
     * The contract's tariff plans in force in the month of the given date. Plans bound to the entity
     * (emid, eid) are taken when there are any; otherwise the contract's plans with emid = eid = 0.
     */
    public TariffModuleTreeSet getRealtimeTariffTreeSet( int cid, Date month, String moduleName, int mid, int emid, int eid )
        throws BGException
    {
        Calendar monthStart = TimeUtils.getStartMonth( TimeUtils.convertDateToCalendar( month ) );
        Calendar monthEnd = TimeUtils.getEndMonth( monthStart );
        try
        {
            List<ContractTariff> tariffs = loadContractTariffs( cid, emid, eid, monthStart, monthEnd );
            if( tariffs.isEmpty() && (emid != 0 || eid != 0) )
            {
                tariffs = loadContractTariffs( cid, 0, 0, monthStart, monthEnd );
            }
            return getRealtimeTariffTreeSet( moduleName, mid, tariffs );
        }
        catch( SQLException e )
        {
            throw new BGException( "Cannot read the tariff plans of contract " + cid, e );
        }
    }

    /** One entry for each of the given plans that has a tree for the module, ordered by the start of the plan. */
    public TariffModuleTreeSet getRealtimeTariffTreeSet( String moduleName, int mid, List<ContractTariff> tariffList )
        throws BGException
    {
        List<ContractTariff> tariffs = new ArrayList<>( tariffList );
        tariffs.sort( Comparator.comparing( ContractTariff::getDate1, Comparator.nullsFirst( Comparator.naturalOrder() ) ) );
        List<TariffModuleTreeSet.Entry> entries = new ArrayList<>();
        try
        {
            for( ContractTariff tariff : tariffs )
            {
                TariffModuleTree tree = getTree( moduleName, tariff.getTariffPlanId(), mid );
                if( tree != null )
                {
                    entries.add( new TariffModuleTreeSet.Entry( tariff.getDate1(), tariff.getDate2(), tree ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( "Cannot read a tariff tree of module " + mid, e );
        }
        return new TariffModuleTreeSet( entries );
    }

    /** Forgets the trees loaded so far. */
    public void freeResources()
    {
        trees.clear();
    }

    /** Frees the loaded trees; the connection is the caller's and stays open. */
    @Override
    public void close()
    {
        freeResources();
    }

    private List<ContractTariff> loadContractTariffs( int cid, int emid, int eid, Calendar monthStart, Calendar monthEnd )
        throws SQLException
    {
        List<ContractTariff> result = new ArrayList<>();
        String query = "SELECT tpid, date1, date2 FROM contract_tariff WHERE cid=? AND emid=? AND eid=? "
                       + "AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY date1, id";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, cid );
            ps.setInt( 2, emid );
            ps.setInt( 3, eid );
            ps.setDate( 4, TimeUtils.convertCalendarToSqlDate( monthEnd ) );
            ps.setDate( 5, TimeUtils.convertCalendarToSqlDate( monthStart ) );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                ContractTariff tariff = new ContractTariff();
                tariff.setTariffPlanId( rs.getInt( 1 ) );
                tariff.setDate1( rs.getDate( 2 ) );
                tariff.setDate2( rs.getDate( 3 ) );
                result.add( tariff );
            }
        }
        return result;
    }

    /** The plan's tree for the module, or null when the plan has none. */
    private TariffModuleTree getTree( String moduleName, int tpid, int mid )
        throws SQLException, BGException
    {
        int treeId = getTreeId( con, tpid, mid );
        if( treeId == 0 )
        {
            return null;
        }
        TariffModuleTree tree = trees.get( treeId );
        if( tree == null )
        {
            tree = loadTree( treeId, getRegistry( moduleName ) );
            trees.put( treeId, tree );
        }
        return tree;
    }

    /** The id of the plan's tree for the module, 0 when the plan has none. */
    public static int getTreeId( Connection con, int tpid, int mid )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT id FROM module_tariff_tree WHERE tpid=? AND mid=? ORDER BY id LIMIT 1" ) )
        {
            ps.setInt( 1, tpid );
            ps.setInt( 2, mid );
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getInt( 1 ) : 0;
        }
    }

    private TariffModuleTree loadTree( int treeId, Properties registry )
        throws SQLException, BGException
    {
        TariffTreeNodeHolder holder = new TariffTreeNodeHolder();
        long rootId = 0;
        String query = "SELECT id, parent_node, type, data FROM mtree_node WHERE mtree_id=? ORDER BY parent_node, pos, id";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, treeId );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                int id = rs.getInt( 1 );
                int parentId = rs.getInt( 2 );
                String type = rs.getString( 3 );
                if( parentId == 0 )
                {
                    if( rootId == 0 )
                    {
                        rootId = id;
                    }
                    else
                    {
                        log.warn( "Tree " + treeId + ": node " + id + " is a second root and is left out" );
                    }
                    continue;
                }
                if( registry.getProperty( type + ".client" ) == null && registry.getProperty( type + ".server" ) == null )
                {
                    throw new BGException( "Tree " + treeId + ": node " + id + " has an unknown type " + type );
                }
                String serverClass = registry.getProperty( type + ".server" );
                if( Utils.isBlankString( serverClass ) )
                {
                    log.debug( "Tree " + treeId + ": node " + id + " of type " + type + " has no server class and is left out" );
                    continue;
                }
                holder.add( id, parentId, newNode( serverClass.trim(), id, ParameterMap.of( rs.getString( 4 ) ) ) );
            }
        }
        return new TariffModuleTree( treeId, rootId, holder );
    }

    private static TariffTreeNode<?, ?, ?, ?> newNode( String className, int id, ParameterMap data )
        throws BGException
    {
        try
        {
            return (TariffTreeNode<?, ?, ?, ?>)Class.forName( className ).getConstructor( int.class, ParameterMap.class ).newInstance( id, data );
        }
        catch( ReflectiveOperationException | ClassCastException e )
        {
            throw new BGException( "Cannot create the tariff node " + id + " of class " + className, e );
        }
    }

    private Properties getRegistry( String moduleName )
        throws BGException
    {
        Properties registry = registries.get( moduleName );
        if( registry == null )
        {
            String name = moduleName + "-tariff-nodes.properties";
            try( InputStream in = TariffModuleTreeSetDao.class.getClassLoader().getResourceAsStream( name ) )
            {
                if( in == null )
                {
                    throw new BGException( "No tariff node type registry " + name );
                }
                registry = new Properties();
                try( Reader reader = new InputStreamReader( in, StandardCharsets.UTF_8 ) )
                {
                    registry.load( reader );
                }
            }
            catch( IOException e )
            {
                throw new BGException( "Cannot read the tariff node type registry " + name, e );
            }
            registries.put( moduleName, registry );
        }
        return registry;
    }
}
