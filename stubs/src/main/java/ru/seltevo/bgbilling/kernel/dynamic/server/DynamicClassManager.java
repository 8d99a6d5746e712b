/* Stand-in for the billing host: loads classes by name; the host's own compiled dynamic code is not here. */
package ru.seltevo.bgbilling.kernel.dynamic.server;

public class DynamicClassManager
{
    private static final DynamicClassManager INSTANCE = new DynamicClassManager();

    public static DynamicClassManager getInstance()
    {
        return INSTANCE;
    }

    public Class<?> loadClass( String name )
        throws ClassNotFoundException
    {
        return Class.forName( name.trim() );
    }
}
