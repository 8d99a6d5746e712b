/*
 * Holds one service-object row as a mutable bean: each field has a plain getter and setter, col
 * starts at one, and clone gives a field-by-field copy so a caller can change a row's copy without
 * touching the row it came from.
 */
package seltevo.billing.server.npay.bean;

import java.util.Date;

/**
 * One row of npay_service_object_<mid>: a service charged to a contract over a period, optionally
 * bound to an object and to an entity of another module.
 */
public class ServiceObject
    implements Cloneable
{
    private int id;
    private int contractId;
    private int serviceId;
    private int objectId;
    private int entityMid;
    private int entityId;
    /** The count of the service; a new row counts one, as the table column does. */
    private int col = 1;
    /**
     * The period's bounds as java.util.Date; the field itself accepts null, and nothing here
     * requires date1 to come before date2.
     */
    private Date date1;
    private Date date2;
    private String comment;
    private String serviceTitle;
    private String objectTitle;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId(int contractId)
    {
        this.contractId = contractId;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public void setServiceId(int serviceId)
    {
        this.serviceId = serviceId;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public void setObjectId(int objectId)
    {
        this.objectId = objectId;
    }

    public int getEntityMid()
    {
        return entityMid;
    }

    public void setEntityMid(int entityMid)
    {
        this.entityMid = entityMid;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId(int entityId)
    {
        this.entityId = entityId;
    }

    public int getCol()
    {
        return col;
    }

    public void setCol(int col)
    {
        this.col = col;
    }

    public Date getDate1()
    {
        return date1;
    }

    public void setDate1(Date date1)
    {
        this.date1 = date1;
    }

    public Date getDate2()
    {
        return date2;
    }

    public void setDate2(Date date2)
    {
        this.date2 = date2;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getServiceTitle()
    {
        return serviceTitle;
    }

    public void setServiceTitle(String serviceTitle)
    {
        this.serviceTitle = serviceTitle;
    }

    public String getObjectTitle()
    {
        return objectTitle;
    }

    public void setObjectTitle(String objectTitle)
    {
        this.objectTitle = objectTitle;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares the original's Date instances:
     * calling setDate1 on the copy leaves the original alone, but changing a shared Date object in
     * place shows through both.
     */
    @Override
    public ServiceObject clone()
    {
        try
        {
            return (ServiceObject) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // The class implements Cloneable, so super.clone cannot throw here; the AssertionError
            // only turns the checked exception into an unchecked one.
            throw new AssertionError(e);
        }
    }
}
