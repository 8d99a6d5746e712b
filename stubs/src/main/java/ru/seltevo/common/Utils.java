/* Stand-in for the billing host: common string, number and list helpers. */
package ru.seltevo.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Utils
{
    public static boolean isBlankString( String value )
    {
        return value == null || value.trim().isEmpty();
    }

    public static boolean notBlankString( String value )
    {
        return !isBlankString( value );
    }

    public static boolean isEmptyString( String value )
    {
        return value == null || value.isEmpty();
    }

    public static BigDecimal maskNull( BigDecimal value )
    {
        return value == null ? BigDecimal.ZERO : value;
    }

    public static String maskNull( String value )
    {
        return value == null ? "" : value;
    }

    public static int parseInt( String value )
    {
        return parseInt( value, 0 );
    }

    public static int parseInt( String value, int defaultValue )
    {
        Integer result = parseInteger( value, null );
        return result == null ? defaultValue : result;
    }

    public static Integer parseInteger( String value, Integer defaultValue )
    {
        try
        {
            return value == null ? defaultValue : Integer.valueOf( value.trim() );
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    public static double parseDouble( String value, double defaultValue )
    {
        try
        {
            return value == null ? defaultValue : Double.parseDouble( value.trim().replace( ',', '.' ) );
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    public static BigDecimal parseBigDecimal( String value, BigDecimal defaultValue )
    {
        try
        {
            return value == null ? defaultValue : new BigDecimal( value.trim().replace( ',', '.' ) );
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    /** Splits on commas, semicolons and spaces; tokens that are not integers are dropped. */
    public static List<Integer> toIntegerList( String value )
    {
        List<Integer> result = new ArrayList<>();
        if( value != null )
        {
            for( String token : value.split( "[,;\\s]+" ) )
            {
                Integer id = parseInteger( token, null );
                if( id != null )
                {
                    result.add( id );
                }
            }
        }
        return result;
    }

    public static Set<Integer> toIntegerSet( String value )
    {
        return new LinkedHashSet<>( toIntegerList( value ) );
    }

    public static String toString( Collection<?> values )
    {
        return values.stream().map( String::valueOf ).collect( Collectors.joining( "," ) );
    }

    public static String formatBigDecimalSumm( BigDecimal value )
    {
        return value.setScale( 2, RoundingMode.HALF_UP ).toPlainString();
    }

    /** "1,3" gives the mask with bits 1 and 3 set. */
    public static long enumToMask( String value )
    {
        long result = 0;
        for( Integer bit : toIntegerList( value ) )
        {
            result |= 1L << bit;
        }
        return result;
    }

    /** An instance of the named class when it is a T; null for a blank name or any failure. */
    public static <T> T newInstance( String className, Class<T> type )
    {
        if( isBlankString( className ) )
        {
            return null;
        }
        try
        {
            Class<?> clazz = Class.forName( className.trim() );
            return type.isAssignableFrom( clazz ) ? type.cast( clazz.getDeclaredConstructor().newInstance() ) : null;
        }
        catch( Exception e )
        {
            return null;
        }
    }

    public static String memoryStatus()
    {
        Runtime runtime = Runtime.getRuntime();
        return "Memory used: " + (runtime.totalMemory() - runtime.freeMemory()) / 1048576 + " MB of "
               + runtime.maxMemory() / 1048576 + " MB";
    }
}
