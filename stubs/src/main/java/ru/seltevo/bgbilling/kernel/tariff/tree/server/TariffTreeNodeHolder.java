/* Stand-in for the billing host: the nodes of one loaded tariff tree and their children in order. */
package ru.seltevo.bgbilling.kernel.tariff.tree.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TariffTreeNodeHolder
{
    private final Map<Long, TariffTreeNode<?, ?, ?, ?>> nodes = new HashMap<>();
    private final Map<Long, List<Long>> children = new HashMap<>();

    /** Adds the node as the last child of its parent. */
    void add( long id, long parentId, TariffTreeNode<?, ?, ?, ?> node )
    {
        nodes.put( id, node );
        children.computeIfAbsent( parentId, k -> new ArrayList<>() ).add( id );
    }

    TariffTreeNode<?, ?, ?, ?> getNode( Long id )
    {
        return nodes.get( id );
    }

    List<Long> getChildren( Long id )
    {
        List<Long> result = children.get( id );
        return result == null ? Collections.emptyList() : result;
    }
}
