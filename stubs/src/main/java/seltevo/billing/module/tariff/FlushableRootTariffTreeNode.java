/* Stand-in for the billing host: the root node of a tariff tree, which the editor gives the module's title. */
package seltevo.billing.module.tariff;

public abstract class FlushableRootTariffTreeNode
    extends DefaultTariffTreeNode
{
    public void setModuleTitle( String value )
    {
    }
}
