package ru.seltevo.bgbilling.modules.npay.tariff.server;

import ru.seltevo.bgbilling.kernel.tariff.tree.server.DefaultTariffTreeNode;
import ru.seltevo.common.ParameterMap;

/**
 * The tariff editor's Config node: puts its config pairs (key=value lines joined by {str_b}) into
 * the request's config; the nodes below it run as under any other node.
 */
public class ConfigTariffTreeNode
    extends DefaultTariffTreeNode<NPayTariffRequest, NPayTariffContext>
{
    private final ParameterMap config;

    public ConfigTariffTreeNode( int id, ParameterMap parameterMap )
    {
        super( id, parameterMap );
        // Stored pairs sit on one line with {str_b} between them, so
        // "debt.add=5{str_b}debt.mode=1" parses as two keys. Parsing happens once, here, and not
        // on every run.
        config = ParameterMap.of( parameterMap.get( "config", "" ).replace( "{str_b}", "\n" ) );
    }

    @Override
    protected int executeImpl( Long treeNodeId, NPayTariffRequest req, NPayTariffContext ctx )
    {
        // Every run of this node copies the same pairs into the request again.
        req.getConfig().putAll( config );
        return 1;
    }
}
