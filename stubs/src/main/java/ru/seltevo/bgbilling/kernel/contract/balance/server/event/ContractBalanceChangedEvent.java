/* Stand-in for the billing host: a contract's balance changed. */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractBalanceChangedEvent
    extends Event
{
    public ContractBalanceChangedEvent( int contractId )
    {
        super( 0, contractId, 0 );
    }
}
