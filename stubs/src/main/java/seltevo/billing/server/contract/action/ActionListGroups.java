/* Stand-in for the billing host: the contract groups, <groups><item id title/>...</groups>. */
package seltevo.billing.server.contract.action;

public class ActionListGroups
    extends ItemsAction
{
    @Override
    public void doAction()
        throws Exception
    {
        items( rootNode, "groups", "SELECT id, title FROM contract_group ORDER BY id" );
    }
}
