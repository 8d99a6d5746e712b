/* Stand-in for the billing host: the charges of a run, summed by contract and service. */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ServiceCostCache
{
    private final Map<Integer, Map<Integer, BigDecimal>> amounts = new TreeMap<>();

    public void addAmount( CostSum sum )
    {
        if( sum.cost != null )
        {
            amounts.computeIfAbsent( sum.cid, k -> new TreeMap<>() ).merge( sum.sid, sum.cost, BigDecimal::add );
        }
    }

    /** Contract id to service id to the summed charge. */
    public Map<Integer, Map<Integer, BigDecimal>> getAmounts()
    {
        return amounts;
    }

    /** Contract id to its summed charge over all services. */
    public Map<Integer, BigDecimal> getContractAccounts()
    {
        Map<Integer, BigDecimal> result = new HashMap<>();
        amounts.forEach( ( cid, services ) -> result.put( cid, services.values().stream().reduce( BigDecimal.ZERO, BigDecimal::add ) ) );
        return result;
    }
}
