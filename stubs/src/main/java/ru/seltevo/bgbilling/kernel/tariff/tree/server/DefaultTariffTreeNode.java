/* Stand-in for the billing host: the new engine's plain node: executeImpl, the children, postExecuteImpl. */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

public abstract class DefaultTariffTreeNode<R extends AbstractTariffRequest<?>, C extends TariffContext>
    extends TariffTreeNode<R, C, TreeContext, ThreadContext>
{
    public DefaultTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
    }

    /** executeImpl, then the children when it returned more than 0, then postExecuteImpl, whose result is returned. */
    @Override
    public int execute( Long treeNodeId, Long parentTreeNodeId, R req, TariffTreeNodeHolder holder, C ctx, TreeContext treeContext,
                        ThreadContext workerContext )
    {
        int result = executeImpl( treeNodeId, req, ctx );
        if( result > 0 )
        {
            executeChildren( treeNodeId, req, holder, ctx, treeContext, workerContext );
        }
        return postExecuteImpl( treeNodeId, req, ctx, result );
    }

    @Override
    protected final int executeImpl( Long treeNodeId, Long parentTreeNodeId, R req, C ctx, TreeContext treeContext, ThreadContext workerContext )
    {
        return executeImpl( treeNodeId, req, ctx );
    }

    protected abstract int executeImpl( Long treeNodeId, R req, C ctx );

    protected int postExecuteImpl( Long treeNodeId, R req, C ctx, int executeResult )
    {
        return executeResult;
    }

    /**
     * The value in the unit that the client's AmountRange type combo names: 0 bytes, 1 KB, 2 MB, 3 GB
     * (powers of 1024), 4 seconds, 5 minutes, 6 hours; any other type leaves the value as it is.
     */
    public static long getServiceAmount( int type, long value )
    {
        switch( type )
        {
            case 1:
                return value * 1024L;
            case 2:
                return value * 1024L * 1024L;
            case 3:
                return value * 1024L * 1024L * 1024L;
            case 5:
                return value * 60L;
            case 6:
                return value * 3600L;
            default:
                return value;
        }
    }
}
