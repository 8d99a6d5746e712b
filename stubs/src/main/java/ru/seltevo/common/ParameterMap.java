/* Stand-in for the billing host: a map of string settings with typed getters. */
package ru.seltevo.common;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class ParameterMap
    extends LinkedHashMap<String, String>
{
    public ParameterMap()
    {
    }

    public ParameterMap( Map<String, String> values )
    {
        super( values );
    }

    /** Reads key=value lines; blank lines and lines starting with # are skipped. */
    public static ParameterMap of( String text )
    {
        ParameterMap result = new ParameterMap();
        if( text != null )
        {
            for( String line : text.split( "\r?\n" ) )
            {
                int pos = line.indexOf( '=' );
                if( pos > 0 && !line.trim().startsWith( "#" ) )
                {
                    result.put( line.substring( 0, pos ).trim(), line.substring( pos + 1 ).trim() );
                }
            }
        }
        return result;
    }

    public String get( String key, String defaultValue )
    {
        String value = get( key );
        return value == null ? defaultValue : value;
    }

    public int getInt( String key, int defaultValue )
    {
        return Utils.parseInt( get( key ), defaultValue );
    }

    public long getLong( String key, long defaultValue )
    {
        try
        {
            return get( key ) == null ? defaultValue : Long.parseLong( get( key ).trim() );
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    public boolean getBoolean( String key, boolean defaultValue )
    {
        String value = get( key );
        return value == null ? defaultValue : value.trim().matches( "(?i)1|true|yes|on" );
    }

    public BigDecimal getBigDecimal( String key, BigDecimal defaultValue )
    {
        return Utils.parseBigDecimal( get( key ), defaultValue );
    }

    /** The keys under the prefix, with the prefix cut off. */
    public ParameterMap sub( String prefix )
    {
        ParameterMap result = new ParameterMap();
        for( Map.Entry<String, String> entry : entrySet() )
        {
            if( entry.getKey().startsWith( prefix ) )
            {
                result.put( entry.getKey().substring( prefix.length() ), entry.getValue() );
            }
        }
        return result;
    }
}
