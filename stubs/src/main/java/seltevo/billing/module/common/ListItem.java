/* Stand-in for the billing host: an item of a list built from an answer's element, with its attributes. */
package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class ListItem
{
    private final Map<String, Object> attributes = new HashMap<>();

    public ListItem( Element element )
    {
        NamedNodeMap map = element.getAttributes();
        for( int i = 0; i < map.getLength(); i++ )
        {
            attributes.put( map.item( i ).getNodeName(), map.item( i ).getNodeValue() );
        }
    }

    /** The attribute's value; an empty string when the element had none. */
    public Object getAttribute( String name )
    {
        return attributes.getOrDefault( name, "" );
    }

    @Override
    public String toString()
    {
        return String.valueOf( getAttribute( "title" ) );
    }
}
