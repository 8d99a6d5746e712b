package seltevo.billing.server.npay.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;

import ru.seltevo.common.model.IdTitle;

/**
 * A sum charged to a contract over a period by another module (module.account.* settings); the
 * subclass named in the settings knows where that module keeps it.
 */
public abstract class ModuleAccount
    extends IdTitle
{
    private int mid;
    /**
     * The service ids exactly as the settings give them, kept unparsed.
     */
    private String sids;

    public int getMid()
    {
        return mid;
    }

    public void setMid(int mid)
    {
        this.mid = mid;
    }

    public String getSids()
    {
        return sids;
    }

    public void setSids(String sids)
    {
        this.sids = sids;
    }

    /**
     * The sum for contract cid between from and to, read over con.
     */
    public abstract BigDecimal getPeriodAccount(Connection con, int cid, Calendar from, Calendar to);
}
