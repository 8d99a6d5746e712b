/* Stand-in for the billing host: a contract as the kernel's contract API gives it. */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

public class Contract
{
    private final int id;
    private final int status;

    public Contract( int id, int status )
    {
        this.id = id;
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    @Override
    public String toString()
    {
        return "Contract " + id;
    }
}
