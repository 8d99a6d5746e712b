/*
 * Stand-in for the billing host: the tariff editor's directories of a module instance, each loaded
 * once: the kernel's "services" and "tariff_option", and those that the module's node type
 * registry names as <name>.directory=<class>.
 */
package seltevo.billing.module.tariff.directory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DirectoryManager
{
    private final Map<String, Directory> directories = new HashMap<>();

    public DirectoryManager( int mid, Properties registry )
        throws ReflectiveOperationException
    {
        Map<String, DefaultDirectory> all = new HashMap<>();
        all.put( "services", new ItemsDirectory( "service", "GetServiceList" ) );
        all.put( "tariff_option", new ItemsDirectory( "tariff", "TariffOptionList" ) );
        for( String key : registry.stringPropertyNames() )
        {
            if( key.endsWith( ".directory" ) )
            {
                all.put( key.substring( 0, key.length() - 10 ), (DefaultDirectory)Class.forName( registry.getProperty( key ).trim() ).getDeclaredConstructor().newInstance() );
            }
        }
        all.forEach( ( name, directory ) -> {
            directory.loadDir( mid );
            directories.put( name, directory );
        } );
    }

    public Directory getDirectory( String name )
    {
        return directories.get( name );
    }
}
