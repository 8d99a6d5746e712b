/* Stand-in for the billing host: the kernel's tariff actions that the tariff editor calls, as a module of the dispatcher. */
package seltevo.billing.server.tariff;

import seltevo.billing.server.ModuleBase;

public class Module
    extends ModuleBase
{
    @Override
    public String[] getServerPackages()
    {
        return new String[] { "seltevo.billing.server.tariff" };
    }
}
