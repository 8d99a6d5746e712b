/* Stand-in for the billing host: a module's services as a tree, <tree><item title=module><item id title/>...</item></tree>. */
package seltevo.billing.server.contract.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ActionModuleServices
    extends ItemsAction
{
    @Override
    public void doAction()
        throws Exception
    {
        Element tree = createElement( rootNode, "tree" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM module WHERE id=?" ) )
        {
            ps.setInt( 1, mid );
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                Element module = items( tree, "item", "SELECT id, title FROM service WHERE mid=? ORDER BY id", mid );
                module.setAttribute( "title", rs.getString( 1 ) );
            }
        }
    }
}
