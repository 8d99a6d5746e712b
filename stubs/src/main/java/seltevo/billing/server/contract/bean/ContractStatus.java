/* Stand-in for the billing host: a contract status over a period. */
package seltevo.billing.server.contract.bean;

import ru.seltevo.common.model.Period;

public class ContractStatus
    extends Period
    implements Cloneable
{
    private int contractId;
    private int status;
    private String comment;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    @Override
    public ContractStatus clone()
    {
        try
        {
            return (ContractStatus)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw new AssertionError( e );
        }
    }
}
