/* Stand-in for the billing host: a line that a module adds to an object's card. */
package seltevo.billing.server.contract.object.bean;

public class ModuleEntity
{
    private String name;
    private String data;
    private String period;

    public void setName( String name )
    {
        this.name = name;
    }

    public void setData( String data )
    {
        this.data = data;
    }

    public void setPeriod( String period )
    {
        this.period = period;
    }

    @Override
    public String toString()
    {
        return name + ": " + data + " (" + period + ")";
    }
}
