package seltevo.billing.server.npay.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A named set of the module's services: a comma-separated service id list.
 */
public class ServiceSet
    extends IdTitle
{
    /**
     * Kept as the raw comma-separated string. Nothing here parses or checks it.
     */
    private String sidList;

    public String getSidList()
    {
        return sidList;
    }

    public void setSidList(String sidList)
    {
        this.sidList = sidList;
    }
}
