/* Stand-in for the billing host: a contract is deleted. */
package ru.seltevo.bgbilling.kernel.event.events.system;

public class ContractDeleteEvent
    extends CheckableEvent
{
    public ContractDeleteEvent( int contractId, boolean check )
    {
        super( contractId, check );
    }
}
