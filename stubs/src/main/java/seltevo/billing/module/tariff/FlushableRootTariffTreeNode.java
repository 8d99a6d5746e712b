/* Stand-in for the billing host: the root node of a tariff tree (minimal until the tariff editor stand-in). */
package seltevo.billing.module.tariff;

public abstract class FlushableRootTariffTreeNode
    extends DefaultTariffTreeNode
{
}
