/* Stand-in for the billing host: a contract's tariff plan over a period (a row of contract_tariff). */
package seltevo.billing.server.contract.bean;

import java.util.Date;

public class ContractTariff
{
    private int tariffPlanId;
    private Date date1;
    private Date date2;

    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    public void setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
    }

    public Date getDate1()
    {
        return date1;
    }

    public void setDate1( Date date1 )
    {
        this.date1 = date1;
    }

    public Date getDate2()
    {
        return date2;
    }

    public void setDate2( Date date2 )
    {
        this.date2 = date2;
    }
}
