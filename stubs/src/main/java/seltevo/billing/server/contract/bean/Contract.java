/* Stand-in for the billing host: a contract row. scid is the super contract: -1 for a super contract, above 0 for a sub contract. */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;

public class Contract
{
    private int id;
    private String title;
    private Date dateTo;
    private long groups;
    private int balanceMode;
    private int status;
    private int superId;
    private String dependSubList;
    private int subMode;
    private BigDecimal balanceLimit = BigDecimal.ZERO;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public long getGroups()
    {
        return groups;
    }

    public void setGroups( long groups )
    {
        this.groups = groups;
    }

    /** 1 is the debit mode. */
    public int getBalanceMode()
    {
        return balanceMode;
    }

    public void setBalanceMode( int balanceMode )
    {
        this.balanceMode = balanceMode;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public int getSuperId()
    {
        return superId;
    }

    public void setSuperId( int superId )
    {
        this.superId = superId;
    }

    public String getDependSubList()
    {
        return dependSubList;
    }

    public void setDependSubList( String dependSubList )
    {
        this.dependSubList = dependSubList;
    }

    public void setSubMode( int subMode )
    {
        this.subMode = subMode;
    }

    public BigDecimal getBalanceLimit()
    {
        return balanceLimit;
    }

    public void setBalanceLimit( BigDecimal balanceLimit )
    {
        this.balanceLimit = balanceLimit;
    }

    public boolean isSuper()
    {
        return superId == -1;
    }

    public boolean isSub()
    {
        return superId > 0;
    }

    /** A sub contract whose balance is its super contract's (sub_mode 0). */
    public boolean isDependSub()
    {
        return isSub() && subMode == 0;
    }
}
