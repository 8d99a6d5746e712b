/* Stand-in for the billing host: contract helpers. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;

public class ContractUtils
{
    private final Connection con;

    public ContractUtils( Connection con )
    {
        this.con = con;
    }

    /** The contract's title; with the id in brackets when withId is set. */
    public String getContractTitle( int cid, boolean withId )
        throws BGException
    {
        Contract contract = new ContractManager( con ).getContractById( cid );
        String title = contract != null ? contract.getTitle() : "";
        return withId ? title + " [" + cid + "]" : title;
    }
}
