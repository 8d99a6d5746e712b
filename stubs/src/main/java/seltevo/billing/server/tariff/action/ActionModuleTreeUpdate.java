/*
 * Stand-in for the billing host: writes a plan's tree for the module (parameter tpid), creating it
 * where the plan has none. The nodes come in preorder as id.<i> (0 for a new node), parent.<i>
 * (the parent's index, -1 for the root), type.<i> and data.<i>, <i> from 0 to count-1; the tree's
 * other nodes are deleted. Answers <tree id/>.
 */
package seltevo.billing.server.tariff.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTreeSetDao;

import seltevo.billing.server.ActionBase;

public class ActionModuleTreeUpdate
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int tpid = getIntParameter( "tpid", 0 );
        int treeId = TariffModuleTreeSetDao.getTreeId( con, tpid, mid );
        if( treeId == 0 )
        {
            try( PreparedStatement ps = con.prepareStatement( "INSERT INTO module_tariff_tree (tpid, mid) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setInt( 1, tpid );
                ps.setInt( 2, mid );
                ps.executeUpdate();
                ResultSet rs = ps.getGeneratedKeys();
                rs.next();
                treeId = rs.getInt( 1 );
            }
        }
        int count = getIntParameter( "count", 0 );
        int[] ids = new int[count];
        for( int i = 0; i < count; i++ )
        {
            int parent = getIntParameter( "parent." + i, -1 );
            ids[i] = getIntParameter( "id." + i, 0 );
            String query = ids[i] > 0 ? "UPDATE mtree_node SET parent_node=?, pos=?, type=?, data=? WHERE mtree_id=? AND id=?"
                : "INSERT INTO mtree_node (parent_node, pos, type, data, mtree_id) VALUES (?, ?, ?, ?, ?)";
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.setInt( 1, parent < 0 ? 0 : ids[parent] );
                ps.setInt( 2, i );
                ps.setString( 3, getParameter( "type." + i ) );
                ps.setString( 4, getParameter( "data." + i, "" ) );
                ps.setInt( 5, treeId );
                if( ids[i] > 0 )
                {
                    ps.setInt( 6, ids[i] );
                }
                ps.executeUpdate();
                ResultSet rs = ps.getGeneratedKeys();
                if( ids[i] <= 0 && rs.next() )
                {
                    ids[i] = rs.getInt( 1 );
                }
            }
        }
        String kept = String.join( ",", Collections.nCopies( count, "?" ) );
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM mtree_node WHERE mtree_id=?" + (count > 0 ? " AND id NOT IN (" + kept + ")" : "") ) )
        {
            ps.setInt( 1, treeId );
            for( int i = 0; i < count; i++ )
            {
                ps.setInt( i + 2, ids[i] );
            }
            ps.executeUpdate();
        }
        createElement( rootNode, "tree" ).setAttribute( "id", String.valueOf( treeId ) );
    }
}
