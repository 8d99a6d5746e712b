/* Stand-in for the billing host: a node of the new engine bound to one service of the module (its "sid"). */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

public abstract class ModuleServiceTariffTreeNode<C extends TariffContext, SC extends AbstractTariffRequest.ServiceCost, R extends AbstractTariffRequest<SC>>
    extends TariffTreeNode<R, C, TreeContext, ThreadContext>
{
    protected final int serviceId;

    public ModuleServiceTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        serviceId = parameterMap.getInt( "sid", 0 );
    }

    /** More than 0 when the request has costs of this node's service. */
    @Override
    protected int executeImpl( Long treeNodeId, Long parentTreeNodeId, R req, C ctx, TreeContext treeContext, ThreadContext workerContext )
    {
        return req.getServiceCost().containsKey( serviceId ) ? 1 : 0;
    }
}
