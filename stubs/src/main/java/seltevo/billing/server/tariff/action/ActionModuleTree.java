/*
 * Stand-in for the billing host: a plan's tree for the module (parameter tpid),
 * <tree id title><node id parent type>data</node>...</tree>; id 0 and no nodes where the plan has none.
 */
package seltevo.billing.server.tariff.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.TariffModuleTreeSetDao;

import seltevo.billing.server.ActionBase;

public class ActionModuleTree
    extends ActionBase
{
    @Override
    public void doAction()
        throws Exception
    {
        int treeId = TariffModuleTreeSetDao.getTreeId( con, getIntParameter( "tpid", 0 ), mid );
        Element answer = createElement( rootNode, "tree" );
        answer.setAttribute( "id", String.valueOf( treeId ) );
        try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM module WHERE id=?" ) )
        {
            ps.setInt( 1, mid );
            ResultSet rs = ps.executeQuery();
            answer.setAttribute( "title", rs.next() ? rs.getString( 1 ) : "" );
        }
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, parent_node, type, data FROM mtree_node WHERE mtree_id=? ORDER BY parent_node, pos, id" ) )
        {
            ps.setInt( 1, treeId );
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Element node = createElement( answer, "node" );
                node.setAttribute( "id", rs.getString( 1 ) );
                node.setAttribute( "parent", rs.getString( 2 ) );
                node.setAttribute( "type", rs.getString( 3 ) );
                node.setTextContent( rs.getString( 4 ) );
            }
        }
    }
}
