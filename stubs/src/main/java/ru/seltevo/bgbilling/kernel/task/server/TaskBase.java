/* Stand-in for the billing host: a periodic task with its key=value config and the moment it runs for. */
package ru.seltevo.bgbilling.kernel.task.server;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;

public abstract class TaskBase
{
    protected final Logger log = Logger.getLogger( getClass() );
    protected final String defaultDescription = "";
    protected Setup setup;
    protected Preferences taskSetup;
    protected int taskId;
    private Calendar operatingTime;

    public void initTask( Setup setup, int taskId, String config )
    {
        this.setup = setup;
        this.taskId = taskId;
        this.taskSetup = new Preferences( config );
    }

    public void setExecutingTime( Calendar time )
    {
        this.operatingTime = time == null ? null : (Calendar)time.clone();
    }

    /** The moment the task runs for; now when none was set. */
    protected Calendar getOperatingTime()
    {
        if( operatingTime == null )
        {
            operatingTime = new GregorianCalendar();
        }
        return operatingTime;
    }

    /** The config's mid. */
    protected String getModuleId()
    {
        return taskSetup.get( "mid" );
    }

    /** Runs the task when it initialises. */
    public void startTask()
    {
        if( initTask() )
        {
            log.info( "Start: " + getDescription() );
            executeTask();
        }
    }

    protected abstract boolean initTask();

    protected abstract void executeTask();

    public abstract String getDescription();
}
