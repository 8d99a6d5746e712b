/* Stand-in for the billing host: a one-off recalculation, for a module and a moment, that builds and runs a task. */
package seltevo.billing.server.task.bean;

import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.Setup;

public abstract class RunTaskRecalculator<T extends TaskBase>
    implements Runnable
{
    protected final Logger log = Logger.getLogger( getClass() );
    protected int mid;
    protected Calendar dt;
    protected String email;
    protected Setup setup;

    protected RunTaskRecalculator( int mid, Calendar dt, String email )
    {
        this.mid = mid;
        this.dt = dt;
        this.email = email;
    }

    public void init( Setup setup )
    {
        this.setup = setup;
    }

    @Override
    public void run()
    {
        executeTask();
    }

    public abstract void executeTask();

    protected abstract T createTask();
}
