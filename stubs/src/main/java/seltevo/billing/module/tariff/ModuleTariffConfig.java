/* Stand-in for the billing host: a module's settings in the tariff editor, with its directories (minimal until the tariff editor stand-in). */
package seltevo.billing.module.tariff;

import java.util.HashMap;
import java.util.Map;

import seltevo.billing.module.tariff.directory.Directory;

public class ModuleTariffConfig
{
    private final Map<String, Directory> directories = new HashMap<>();

    public Directory getDirectory( String name )
    {
        return directories.get( name );
    }
}
