/* Stand-in for the billing host: the old tariff engine's node; its data are key=value lines. */
package seltevo.billing.server.tariff;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.ParameterMap;

public class DefaultTariffTreeNode
{
    /** The children in order; TariffModuleTree fills it. */
    protected List<DefaultTariffTreeNode> _childs = new ArrayList<>();

    private Map<String, String> dataInHash = new ParameterMap();

    /**
     * @param data the node's key=value lines
     * @param deep the node's depth below the top of the tree, 0 at the top
     * @param nodeId the node's mtree_node id
     */
    public void init( String data, int deep, int nodeId )
    {
        dataInHash = ParameterMap.of( data );
    }

    public Map<String, String> getDataInHash()
    {
        return dataInHash;
    }

    /** Passes the request to the children. */
    public void processRequest( TariffRequest request )
    {
        processForChilds( request );
    }

    /** Gives the request to the children in order until one of them accepts it. */
    public void processForChilds( TariffRequest request )
    {
        for( DefaultTariffTreeNode child : _childs )
        {
            if( request.wasAccepted() )
            {
                return;
            }
            child.processRequest( request );
        }
    }

    /** The value in the unit that the client's AmountRange type combo names, as in the new engine. */
    protected static long getServiceAmount( int type, long value )
    {
        return ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode.getServiceAmount( type, value );
    }
}
