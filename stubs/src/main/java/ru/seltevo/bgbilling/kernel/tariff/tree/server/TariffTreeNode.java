/* Stand-in for the billing host: a node of the new tariff engine's tree. */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * A node is made as new Node(id, data) from the server class that the node type registry names.
 */
public abstract class TariffTreeNode<R extends AbstractTariffRequest<?>, C extends TariffContext, T extends TreeContext, W extends ThreadContext>
{
    public TariffTreeNode( int id, ParameterMap parameterMap )
    {
    }

    /** Runs executeImpl, then the children when it returned more than 0; returns executeImpl's result. */
    public int execute( Long treeNodeId, Long parentTreeNodeId, R req, TariffTreeNodeHolder holder, C ctx, T treeContext, W workerContext )
    {
        int result = executeImpl( treeNodeId, parentTreeNodeId, req, ctx, treeContext, workerContext );
        if( result > 0 )
        {
            executeChildren( treeNodeId, req, holder, ctx, treeContext, workerContext );
        }
        return result;
    }

    protected abstract int executeImpl( Long treeNodeId, Long parentTreeNodeId, R req, C ctx, T treeContext, W workerContext );

    /** Runs the children in order and stops at the first that returns more than 0; returns its result, or 0. */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    protected int executeChildren( Long treeNodeId, R req, TariffTreeNodeHolder holder, C ctx, T treeContext, W workerContext )
    {
        for( Long childId : holder.getChildren( treeNodeId ) )
        {
            TariffTreeNode child = holder.getNode( childId );
            int result = child.execute( childId, treeNodeId, req, holder, ctx, treeContext, workerContext );
            if( result > 0 )
            {
                return result;
            }
        }
        return 0;
    }
}
