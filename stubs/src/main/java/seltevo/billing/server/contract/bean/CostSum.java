/* Stand-in for the billing host: a charge of one service to one contract. */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

public class CostSum
{
    public final int cid;
    public final int sid;
    public final BigDecimal cost;

    public CostSum( int cid, int sid, BigDecimal cost )
    {
        this.cid = cid;
        this.sid = sid;
        this.cost = cost;
    }
}
