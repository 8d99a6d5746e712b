/* Stand-in for the billing host: the kernel's contract actions that the module's client calls, as a module of the dispatcher. */
package seltevo.billing.server.contract;

import seltevo.billing.server.ModuleBase;

public class Module
    extends ModuleBase
{
    @Override
    public String[] getServerPackages()
    {
        return new String[] { "seltevo.billing.server.contract" };
    }
}
