package seltevo.billing.server.npay.bean;

import java.sql.Connection;
import java.util.Calendar;

import ru.seltevo.common.model.IdTitle;

/**
 * A usage amount (traffic, time) of a contract in another module (module.amount.* settings); the
 * subclass named in the settings knows where that module keeps it.
 */
public abstract class ModuleAmount
    extends IdTitle
{
    /**
     * These are protected, so subclasses read mid and sids directly instead of through the
     * getters.
     */
    protected int mid;
    protected String sids;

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
     * The amount of contract cid on one day. getPeriodAmount covers the span from..to.
     */
    public abstract long getDayAmount(Connection con, int cid, Calendar day);

    public abstract long getPeriodAmount(Connection con, int cid, Calendar from, Calendar to);
}
