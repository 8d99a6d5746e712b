/* Stand-in for the billing host: the tariff options, <options><item id title/>...</options>. */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.contract.action.ItemsAction;

public class ActionTariffOptionList
    extends ItemsAction
{
    @Override
    public void doAction()
        throws Exception
    {
        items( rootNode, "options", "SELECT id, title FROM tariff_option ORDER BY id" );
    }
}
