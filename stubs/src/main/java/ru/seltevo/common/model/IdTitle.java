/* Stand-in for the billing host: an id with a title, the item of the host's lists. */
package ru.seltevo.common.model;

public class IdTitle
{
    private int id;
    private String title;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    @Override
    public String toString()
    {
        return title;
    }
}
