/* Stand-in for the billing host: a contract's tariff plan over a period (a row of contract_tariff). */
package seltevo.billing.server.contract.bean;

import java.util.Date;

public class ContractTariff
{
    private int id;
    private int contractId;
    private int tariffPlanId;
    private Date date1;
    private Date date2;
    private int entityMid;
    private int entityId;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    public void setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
    }

    /** The first day of the plan; null is open. */
    public Date getDate1()
    {
        return date1;
    }

    public void setDate1( Date date1 )
    {
        this.date1 = date1;
    }

    /** The last day of the plan; null is open. */
    public Date getDate2()
    {
        return date2;
    }

    public void setDate2( Date date2 )
    {
        this.date2 = date2;
    }

    /** The module of the entity the plan is bound to (emid); 0 for the whole contract. */
    public int getEntityMid()
    {
        return entityMid;
    }

    public void setEntityMid( int entityMid )
    {
        this.entityMid = entityMid;
    }

    /** The entity the plan is bound to (eid); 0 for the whole contract. */
    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId( int entityId )
    {
        this.entityId = entityId;
    }
}
