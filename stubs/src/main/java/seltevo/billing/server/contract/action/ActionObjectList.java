/* Stand-in for the billing host: the contract's objects, all (showAll) or those open today, <objects><item id title/>...</objects>. */
package seltevo.billing.server.contract.action;

public class ActionObjectList
    extends ItemsAction
{
    @Override
    public void doAction()
        throws Exception
    {
        items( rootNode, "objects", "SELECT id, title FROM object WHERE cid=? AND (? OR ((date1 IS NULL OR date1<=CURDATE())"
                                    + " AND (date2 IS NULL OR date2>=CURDATE()))) ORDER BY id", cid, getBooleanParameter( "showAll", false ) );
    }
}
