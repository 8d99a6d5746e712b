/* Stand-in for the billing host: a request with missing or wrong arguments. */
package ru.seltevo.bgbilling.common;

public class BGIllegalArgumentException
    extends BGException
{
    public BGIllegalArgumentException()
    {
        super( "Illegal argument" );
    }
}
