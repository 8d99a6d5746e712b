/* Stand-in for the billing host: a contract status over a period. */
package seltevo.billing.server.contract.bean;

import java.util.Date;

public class ContractStatus
    implements Cloneable
{
    private int contractId;
    private int status;
    private Date dateFrom;
    private Date dateTo;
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

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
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
