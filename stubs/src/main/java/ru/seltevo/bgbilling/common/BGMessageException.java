/* Stand-in for the billing host: an error whose text is shown to the user. */
package ru.seltevo.bgbilling.common;

public class BGMessageException
    extends BGException
{
    public BGMessageException( String message )
    {
        super( message );
    }
}
