/* Stand-in for the billing host: an alarm about an error, with a code that limits how often it is sent. */
package seltevo.billing.server.admin.errorlog.bean;

public class AlarmErrorMessage
{
    private final String code;
    private final String subject;
    private final String message;

    public AlarmErrorMessage( String code, String subject, String message )
    {
        this.code = code;
        this.subject = subject;
        this.message = message;
    }

    @Override
    public String toString()
    {
        return code + ": " + subject + ": " + message;
    }
}
