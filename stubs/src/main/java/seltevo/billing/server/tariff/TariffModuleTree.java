/* Stand-in for the billing host: the old tariff engine's tree, read from mtree_node with class names as types. */
package seltevo.billing.server.tariff;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

public class TariffModuleTree
{
    /** A row of mtree_node. */
    private static class Row
    {
        final int id;
        final String type;
        final String data;

        Row( int id, String type, String data )
        {
            this.id = id;
            this.type = type;
            this.data = data;
        }
    }

    private final int treeId;
    /** The nodes with parent_node 0, in order. */
    private final List<DefaultTariffTreeNode> top = new ArrayList<>();

    /**
     * Reads the tree's rows; each row's type is the class of its node, a DefaultTariffTreeNode.
     * Children are in pos order; rows whose parent is not in the tree are left out.
     */
    public TariffModuleTree( Connection con, int treeId )
        throws BGException
    {
        this.treeId = treeId;
        Map<Integer, List<Row>> children = new HashMap<>();
        String query = "SELECT id, parent_node, type, data FROM mtree_node WHERE mtree_id=? ORDER BY pos, id";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, treeId );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                children.computeIfAbsent( rs.getInt( 2 ), k -> new ArrayList<>() )
                        .add( new Row( rs.getInt( 1 ), rs.getString( 3 ), rs.getString( 4 ) ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( "Cannot read the tariff tree " + treeId, e );
        }
        addNodes( top, 0, 0, children );
    }

    public int getTreeId()
    {
        return treeId;
    }

    /** Gives the request to the top nodes in order until one of them accepts it. */
    public void processRequest( TariffRequest request )
    {
        for( DefaultTariffTreeNode node : top )
        {
            if( request.wasAccepted() )
            {
                return;
            }
            node.processRequest( request );
        }
    }

    private static void addNodes( List<DefaultTariffTreeNode> target, int parentId, int deep, Map<Integer, List<Row>> children )
        throws BGException
    {
        for( Row row : children.getOrDefault( parentId, Collections.emptyList() ) )
        {
            DefaultTariffTreeNode node = newNode( row.type, row.id );
            node.init( row.data, deep, row.id );
            target.add( node );
            addNodes( node._childs, row.id, deep + 1, children );
        }
    }

    private static DefaultTariffTreeNode newNode( String className, int id )
        throws BGException
    {
        Object node;
        try
        {
            node = Class.forName( className.trim() ).getDeclaredConstructor().newInstance();
        }
        catch( ReflectiveOperationException e )
        {
            throw new BGException( "Cannot create the tariff node " + id + " of class " + className, e );
        }
        if( !(node instanceof DefaultTariffTreeNode) )
        {
            throw new BGException( "Tariff node " + id + ": " + className + " is not an old-engine tariff node class" );
        }
        return (DefaultTariffTreeNode)node;
    }
}
