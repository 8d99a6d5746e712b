/*
 * Stand-in for the billing host: a module's settings in the tariff editor: its node type registry
 * (the resource <module>-tariff-nodes.properties) and its directories.
 */
package seltevo.billing.module.tariff;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import seltevo.billing.module.tariff.directory.DirectoryManager;

public class ModuleTariffConfig
{
    private final Properties registry = new Properties();
    private final DirectoryManager dirManager;

    public ModuleTariffConfig( String module, int mid )
        throws IOException, ReflectiveOperationException
    {
        try( InputStream in = ModuleTariffConfig.class.getClassLoader().getResourceAsStream( module + "-tariff-nodes.properties" ) )
        {
            if( in == null )
            {
                throw new IOException( "No tariff node type registry of module " + module );
            }
            registry.load( new InputStreamReader( in, StandardCharsets.UTF_8 ) );
        }
        dirManager = new DirectoryManager( mid, registry );
    }

    /** The client class of the node type, null for an unknown type. */
    public String getClientClass( String type )
    {
        return registry.getProperty( type + ".client" );
    }

    /** The node types that have a client class, by name. */
    public List<String> getTypes()
    {
        return registry.stringPropertyNames().stream().filter( key -> key.endsWith( ".client" ) )
            .map( key -> key.substring( 0, key.length() - 7 ) ).sorted().collect( Collectors.toList() );
    }

    public DirectoryManager getDirManager()
    {
        return dirManager;
    }
}
