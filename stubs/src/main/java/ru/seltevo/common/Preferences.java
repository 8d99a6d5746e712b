/* Stand-in for the billing host: settings read from key=value lines. */
package ru.seltevo.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Preferences
    extends ParameterMap
{
    public Preferences()
    {
    }

    public Preferences( String text )
    {
        putAll( ParameterMap.of( text ) );
    }

    /**
     * Groups the keys prefix.n.field into one map for each n, in ascending n, with id = n.
     */
    public List<Map<String, String>> parseObjects( String prefix )
    {
        Map<Integer, Map<String, String>> objects = new TreeMap<>();
        for( Map.Entry<String, String> entry : sub( prefix ).entrySet() )
        {
            String[] parts = entry.getKey().split( "\\.", 2 );
            Integer id = Utils.parseInteger( parts[0], null );
            if( id != null && parts.length == 2 )
            {
                objects.computeIfAbsent( id, k -> new ParameterMap() ).put( parts[1], entry.getValue() );
                objects.get( id ).put( "id", String.valueOf( id ) );
            }
        }
        return new ArrayList<>( objects.values() );
    }
}
