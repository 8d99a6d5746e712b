/* Stand-in for the billing host: a tree of a module's services (item elements, nested) to choose several from. */
package seltevo.billing.module.services;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.ListItem;

public class ServiceEditorListPanel
    extends JPanel
{
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    private final JTree tree = new JTree( root );

    public ServiceEditorListPanel()
    {
        super( new BorderLayout() );
        tree.setRootVisible( false );
        tree.getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
        add( new JScrollPane( tree ) );
    }

    /** The tree of the node's item elements; the services whose ids are given get selected. */
    public void buildList( Node node, String selectedIds )
    {
        root.removeAllChildren();
        add( root, node );
        ((DefaultTreeModel)tree.getModel()).reload();
        for( int i = 0; i < tree.getRowCount(); i++ )
        {
            tree.expandRow( i );
        }
        selectByIds( selectedIds );
    }

    private void add( DefaultMutableTreeNode parent, Node node )
    {
        for( Element item : XMLUtils.selectElements( node, "item" ) )
        {
            DefaultMutableTreeNode child = new DefaultMutableTreeNode( new ListItem( item ) );
            parent.add( child );
            add( child, item );
        }
    }

    /** The ids of the services chosen. */
    public List<String> getSelectedIdList()
    {
        List<String> result = new ArrayList<>();
        for( TreePath path : tree.getSelectionPaths() == null ? new TreePath[0] : tree.getSelectionPaths() )
        {
            String id = String.valueOf( ((ListItem)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject()).getAttribute( "id" ) );
            if( !id.isEmpty() )
            {
                result.add( id );
            }
        }
        return result;
    }

    /** Selects the services of the comma separated ids, and no others. */
    public void selectByIds( String ids )
    {
        List<String> wanted = Arrays.asList( ids.split( "\\s*,\\s*" ) );
        tree.clearSelection();
        for( DefaultMutableTreeNode node : Collections.list( root.depthFirstEnumeration() ).toArray( new DefaultMutableTreeNode[0] ) )
        {
            if( node != root && wanted.contains( String.valueOf( ((ListItem)node.getUserObject()).getAttribute( "id" ) ) ) )
            {
                tree.addSelectionPath( new TreePath( node.getPath() ) );
            }
        }
    }
}
