/* Stand-in for the billing host: a kernel directory, the items (id, title) that a kernel action answers for the module. */
package seltevo.billing.module.tariff.directory;

import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.common.Request;

public class ItemsDirectory
    extends DefaultDirectory
{
    private final String module;
    private final String action;

    public ItemsDirectory( String module, String action )
    {
        this.module = module;
        this.action = action;
    }

    @Override
    protected void loadDir( int mid )
    {
        Request request = new Request();
        request.setModule( module );
        request.setAction( action );
        request.setModuleId( mid );
        for( Element element : XMLUtils.selectElements( getDoc( request ), "/data/*/item" ) )
        {
            IdTitle item = new IdTitle();
            item.setId( Utils.parseInt( element.getAttribute( "id" ), 0 ) );
            item.setTitle( element.getAttribute( "title" ) );
            items.add( item );
        }
    }

    @Override
    public int addValue( String value )
    {
        return -1;
    }

    @Override
    public void removeValue( int code )
    {
    }
}
