/* Stand-in for the billing host: the server part of a module, started once for each module instance. */
package seltevo.billing.server;

import java.sql.Connection;

import javax.naming.Context;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

public abstract class ModuleBase
{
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
}
