/* Stand-in for the billing host: serial version ids derived from the class name. */
package ru.seltevo.common;

public class SerialUtils
{
    public static long generateSerialVersionUID( Class<?> clazz )
    {
        return clazz.getName().hashCode();
    }
}
