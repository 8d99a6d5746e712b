/* Stand-in for the billing host: a directory loaded for a module instance (ids with titles). */
package seltevo.billing.module.tariff.directory;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;

public abstract class DefaultDirectory
    implements Directory
{
    protected List<IdTitle> items = new ArrayList<>();

    protected abstract void loadDir( int mid );

    public abstract int addValue( String value );

    public abstract void removeValue( int code );

    protected Document getDoc( Request request )
    {
        return TransferManager.getDocument( request );
    }

    @Override
    public List<IdTitle> getItems()
    {
        return items;
    }

    @Override
    public String getValue( int id )
    {
        return items.stream().filter( item -> item.getId() == id ).map( IdTitle::getTitle ).findFirst().orElse( "" );
    }
}
