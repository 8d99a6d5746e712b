/* Stand-in for the billing host: a kernel action that answers rows of (id, title) as item elements. */
package seltevo.billing.server.contract.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import seltevo.billing.server.ActionBase;

public abstract class ItemsAction
    extends ActionBase
{
    /** An element of that name under the parent, holding an item element a row of the query. */
    protected Element items( Element parent, String name, String query, Object... values )
        throws SQLException
    {
        Element result = createElement( parent, name );
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < values.length; i++ )
            {
                ps.setObject( i + 1, values[i] );
            }
            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                Element item = createElement( result, "item" );
                item.setAttribute( "id", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
            }
        }
        return result;
    }
}
