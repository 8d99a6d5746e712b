/* Stand-in for the billing host: a directory of the tariff editor, ids with titles. */
package seltevo.billing.module.tariff.directory;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

public interface Directory
{
    List<IdTitle> getItems();

    /** The title of the id. */
    String getValue( int id );
}
