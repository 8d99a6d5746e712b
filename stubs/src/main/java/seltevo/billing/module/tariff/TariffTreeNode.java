/* Stand-in for the billing host: a node of the tariff editor's tree (minimal until the tariff editor stand-in). */
package seltevo.billing.module.tariff;

import java.awt.Component;

public abstract class TariffTreeNode
{
    /** What the tree shows for the node. */
    public abstract Component getView();
}
