/* Stand-in for the billing host: what the server keeps at hand about a contract. */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import java.util.Set;

public class ContractRuntime
{
    private final Set<Integer> moduleIds;
    private final int domainId;

    public ContractRuntime( Set<Integer> moduleIds, int domainId )
    {
        this.moduleIds = moduleIds;
        this.domainId = domainId;
    }

    public Set<Integer> getModuleIds()
    {
        return moduleIds;
    }

    public int getDomainId()
    {
        return domainId;
    }
}
