/* Stand-in for the billing host: the host's checked error. */
package ru.seltevo.bgbilling.common;

public class BGException
    extends Exception
{
    public BGException()
    {
    }

    public BGException( String message )
    {
        super( message );
    }

    public BGException( Throwable cause )
    {
        super( cause );
    }

    public BGException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
