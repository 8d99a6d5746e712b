/* Stand-in for the billing host: an item of a combo box, an id with its title. */
package seltevo.billing.module.common;

public class ComboBoxItem
{
    private final String id;
    private final String title;

    public ComboBoxItem( String id, String title )
    {
        this.id = id;
        this.title = title;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
