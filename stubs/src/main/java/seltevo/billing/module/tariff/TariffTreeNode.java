/* Stand-in for the billing host: a node of the tariff editor's tree, a Swing tree node that shows its view. */
package seltevo.billing.module.tariff;

import java.awt.Component;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class TariffTreeNode
    extends DefaultMutableTreeNode
{
    /** What the tree shows for the node. */
    public abstract Component getView();
}
