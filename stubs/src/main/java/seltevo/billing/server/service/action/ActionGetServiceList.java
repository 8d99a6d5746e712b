/* Stand-in for the billing host: a module's services, <services><item id title/>...</services>. */
package seltevo.billing.server.service.action;

import seltevo.billing.server.contract.action.ItemsAction;

public class ActionGetServiceList
    extends ItemsAction
{
    @Override
    public void doAction()
        throws Exception
    {
        items( rootNode, "services", "SELECT id, title FROM service WHERE mid=? ORDER BY id", mid );
    }
}
