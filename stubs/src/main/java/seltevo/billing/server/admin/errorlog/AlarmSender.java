/* Stand-in for the billing host: sends alarms, here to the log. */
package seltevo.billing.server.admin.errorlog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

public class AlarmSender
{
    private static final Logger log = Logger.getLogger( AlarmSender.class );
    private static final Map<String, Long> lastSent = new ConcurrentHashMap<>();

    /** True when no alarm of this code was sent in the last interval milliseconds; the time is then taken as sent. */
    public static boolean needAlarmSend( String code, long time, long interval )
    {
        Long last = lastSent.get( code );
        if( last != null && time - last < interval )
        {
            return false;
        }
        lastSent.put( code, time );
        return true;
    }

    public static void sendAlarm( AlarmErrorMessage message, long time )
    {
        log.error( "Alarm: " + message );
    }
}
