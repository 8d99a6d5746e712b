/* Stand-in for the billing host: an event of a module about a contract. */
package ru.seltevo.bgbilling.kernel.event;

import java.io.Serializable;

public abstract class Event
    implements Serializable
{
    private int moduleId;
    private int contractId;
    private int userId;

    protected Event()
    {
    }

    protected Event( int moduleId, int contractId, int userId )
    {
        this.moduleId = moduleId;
        this.contractId = contractId;
        this.userId = userId;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public int getUserId()
    {
        return userId;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + " mid=" + moduleId + " cid=" + contractId + " uid=" + userId;
    }
}
