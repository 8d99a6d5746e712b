/* Stand-in for the billing host: collects the messages shown to a contract's user on the web. */
package ru.seltevo.bgbilling.kernel.event.events.system;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractWebMessagesEvent
    extends Event
{
    private final List<String> messages = new ArrayList<>();

    public ContractWebMessagesEvent( int contractId )
    {
        super( 0, contractId, 0 );
    }

    public void addMessage( String message )
    {
        messages.add( message );
    }

    public List<String> getMessages()
    {
        return messages;
    }
}
