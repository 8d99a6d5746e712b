/* Stand-in for the billing host: collects the errors of a periodic run and reports them, here to the log. */
package seltevo.billing.server.admin.errorlog.bean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class PeriodicErrorManager
{
    private static final Logger log = Logger.getLogger( PeriodicErrorManager.class );
    private static final int CAP = 1000;

    private final List<String> errors = new ArrayList<>();
    private String title = "";

    public PeriodicErrorManager( Connection con )
    {
    }

    public void initErrorMessage( int mid, String title, String marker, Date month )
    {
        this.title = title + " (mid=" + mid + ", marker=" + marker + ", month=" + month + ")";
    }

    public void addErrorToList( String subject, String text )
    {
        errors.add( subject + ": " + text );
    }

    public void addErrorToList( String subject, String text, Exception e )
    {
        addErrorToList( subject, text + " (" + e + ")" );
    }

    public boolean isCapReached()
    {
        return errors.size() >= CAP;
    }

    /** Earlier reports are only in the log here, so there is nothing to delete. */
    public void deleteErrorsByMarker( String marker, Date month )
    {
    }

    public void processErrors()
    {
        for( String error : errors )
        {
            log.error( title + ": " + error );
        }
        errors.clear();
    }
}
