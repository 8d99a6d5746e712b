/* Stand-in for the billing host: a contract is re-registered onto another contract from a date. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ContractWrapEvent
    extends CheckableEvent
{
    private final int toContractId;
    private final Date dateClose;
    private final Date dateOpen;
    /** Old object id to new object id. */
    private final Map<Integer, Integer> objectMap = new HashMap<>();
    /** "entityMid:entityId" to the new entity id. */
    private final Map<String, Integer> entityMap = new HashMap<>();

    public ContractWrapEvent( int contractId, int toContractId, Date dateClose, Date dateOpen, boolean check )
    {
        super( contractId, check );
        this.toContractId = toContractId;
        this.dateClose = dateClose;
        this.dateOpen = dateOpen;
    }

    public int getToContractId()
    {
        return toContractId;
    }

    public Date getDateClose()
    {
        return dateClose;
    }

    public Date getDateOpen()
    {
        return dateOpen;
    }

    public Map<Integer, Integer> getObjectMap()
    {
        return objectMap;
    }

    public Map<String, Integer> getEntityMap()
    {
        return entityMap;
    }

    /** The entity that replaces the old one on the target contract; 0 when none does. */
    public int getNewEntityId( int entityMid, int entityId )
    {
        return entityMap.getOrDefault( entityMid + ":" + entityId, 0 );
    }
}
