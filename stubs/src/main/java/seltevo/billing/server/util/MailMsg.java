/* Stand-in for the billing host: sends mail, here to the log. */
package seltevo.billing.server.util;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

public class MailMsg
{
    private static final Logger log = Logger.getLogger( MailMsg.class );

    public MailMsg( Setup setup )
    {
    }

    public void sendMessage( String to, String subject, String text )
    {
        log.info( "Mail to " + to + ": " + subject + "\n" + text );
    }
}
