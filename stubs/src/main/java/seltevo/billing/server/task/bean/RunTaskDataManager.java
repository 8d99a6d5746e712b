/* Stand-in for the billing host: the queue of one-off tasks; here a task added runs at once. */
package seltevo.billing.server.task.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.Setup;

public class RunTaskDataManager
{
    public RunTaskDataManager( Connection con )
    {
    }

    public void addTask( RunTaskRecalculator<?> task )
    {
        task.init( Setup.getSetup() );
        task.run();
    }
}
