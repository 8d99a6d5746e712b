/* Stand-in for the billing host: a module instance (a module row). */
package ru.seltevo.bgbilling.kernel.module.common.bean;

public class BGModule
{
    private final int id;
    private final String name;

    public BGModule( int id, String name )
    {
        this.id = id;
        this.name = name;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
