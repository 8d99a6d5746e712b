/* Stand-in for the billing host: one loaded tariff tree of a module (rows of mtree_node). */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import ru.seltevo.common.worker.ThreadContext;

public class TariffModuleTree
{
    private final int treeId;
    private final long rootId;
    private final TariffTreeNodeHolder holder;

    TariffModuleTree( int treeId, long rootId, TariffTreeNodeHolder holder )
    {
        this.treeId = treeId;
        this.rootId = rootId;
        this.holder = holder;
    }

    public int getTreeId()
    {
        return treeId;
    }

    /** Runs each of the root's children once, in order, whatever they return. */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public <R extends AbstractTariffRequest<?>, C extends TariffContext> void execute( R req, C ctx )
    {
        TreeContext treeContext = new TreeContext();
        ThreadContext workerContext = ThreadContext.get();
        for( Long childId : holder.getChildren( rootId ) )
        {
            TariffTreeNode node = holder.getNode( childId );
            node.execute( childId, rootId, req, holder, ctx, treeContext, workerContext );
        }
    }
}
