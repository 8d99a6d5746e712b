/*
 * Stand-in for the billing host: the tariff editor of a plan's tree for a module (kernel actions
 * tariff/ModuleTree and ModuleTreeUpdate over mtree_node). Each node is created from the client
 * class that the registry gives for its type and shows its getView(); selecting a node opens its
 * editor below the tree (getEditorPanel, loadData), OK stores it (serializeData), Save writes every
 * node's data.
 */
package seltevo.billing.module.tariff;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.Request;

public class TariffTree
    extends JPanel
{
    /** The type of the root that a plan without a tree starts with. */
    private static final String ROOT_TYPE = "Main";

    private final int mid;
    private final int tpid;
    private final ModuleTariffConfig config;
    private final JTree tree = new JTree( (TreeNode)null );
    private final JComboBox<String> types = new JComboBox<>();
    private final JPanel editor = new JPanel( new BorderLayout() );
    private int treeId;
    private DefaultTreeModel model;
    private DefaultTariffTreeNode edited;

    public TariffTree( String module, int mid, int tpid )
        throws Exception
    {
        super( new BorderLayout() );
        this.mid = mid;
        this.tpid = tpid;
        config = new ModuleTariffConfig( module, mid );
        config.getTypes().stream().filter( type -> !type.equals( ROOT_TYPE ) ).forEach( types::addItem );

        JPanel toolBar = new JPanel();
        toolBar.add( types );
        toolBar.add( button( "Добавить", this::addNode ) );
        toolBar.add( button( "Удалить", this::removeNode ) );
        toolBar.add( button( "Сохранить", this::save ) );
        add( toolBar, BorderLayout.NORTH );
        tree.setCellRenderer( ( t, value, selected, expanded, leaf, row, focus ) -> ((TariffTreeNode)value).getView() );
        tree.addTreeSelectionListener( e -> openEditor() );
        add( new JScrollPane( tree ) );
        add( editor, BorderLayout.SOUTH );
        load();
    }

    private static JButton button( String title, Runnable action )
    {
        JButton button = new JButton( title );
        button.addActionListener( e -> action.run() );
        return button;
    }

    /** Creates the node of the type's client class with its data, under the parent, and its editor with the data loaded. */
    DefaultTariffTreeNode createNode( int id, String type, String data, TariffTreeNode parent, Map<Integer, List<Element>> nodes )
    {
        DefaultTariffTreeNode node;
        try
        {
            node = (DefaultTariffTreeNode)Class.forName( config.getClientClass( type ) ).getDeclaredConstructor().newInstance();
        }
        catch( ReflectiveOperationException | NullPointerException e )
        {
            throw new IllegalArgumentException( "Node " + id + " has an unknown type " + type, e );
        }
        node.data = Utils.maskNull( data );
        node.init( id, treeId, type, this, config, parent, nodes );
        node.getEditorPanel();
        node.loadData();
        return node;
    }

    /** Loads the plan's tree: the node elements grouped by parent, the root the first with parent 0. */
    private void load()
    {
        Document doc = TransferManager.getDocument( request( "ModuleTree" ) );
        if( !ClientUtils.checkStatus( doc ) )
        {
            return;
        }
        Element answer = XMLUtils.selectElement( doc, "/data/tree" );
        treeId = Utils.parseInt( answer.getAttribute( "id" ), 0 );
        Map<Integer, List<Element>> nodes = new HashMap<>();
        for( Element node : XMLUtils.selectElements( answer, "node" ) )
        {
            nodes.computeIfAbsent( Utils.parseInt( node.getAttribute( "parent" ), 0 ), k -> new ArrayList<>() ).add( node );
        }
        Element root = nodes.getOrDefault( 0, List.of() ).stream().findFirst().orElse( null );
        FlushableRootTariffTreeNode rootNode = (FlushableRootTariffTreeNode)(root == null ? createNode( 0, ROOT_TYPE, "", null, Map.of() )
            : createNode( Utils.parseInt( root.getAttribute( "id" ), 0 ), root.getAttribute( "type" ), root.getTextContent(), null, nodes ));
        rootNode.setModuleTitle( answer.getAttribute( "title" ) );
        model = new DefaultTreeModel( rootNode );
        tree.setModel( model );
        for( int i = 0; i < tree.getRowCount(); i++ )
        {
            tree.expandRow( i );
        }
        edited = null;
        openEditor();
    }

    private Request request( String action )
    {
        Request request = new Request();
        request.setModule( "tariff" );
        request.setAction( action );
        request.setModuleId( mid );
        request.setAttribute( "tpid", tpid );
        return request;
    }

    /** The selected node's editor with its data, and OK that stores it. */
    private void openEditor()
    {
        editor.removeAll();
        TreePath path = tree.getSelectionPath();
        edited = path == null ? null : (DefaultTariffTreeNode)path.getLastPathComponent();
        if( edited != null )
        {
            editor.add( edited.getEditorPanel(), BorderLayout.NORTH );
            edited.loadData();
            editor.add( button( "OK", this::apply ), BorderLayout.SOUTH );
        }
        editor.revalidate();
        editor.repaint();
    }

    private void apply()
    {
        if( edited != null )
        {
            edited.serializeData();
            model.nodeChanged( edited );
        }
    }

    /** A node of the chosen type, the last child of the selected node (or of the root), opened in the editor. */
    private void addNode()
    {
        TreePath path = tree.getSelectionPath();
        TariffTreeNode parent = (TariffTreeNode)(path == null ? model.getRoot() : path.getLastPathComponent());
        DefaultTariffTreeNode node = createNode( 0, (String)types.getSelectedItem(), "", parent, Map.of() );
        model.nodesWereInserted( parent, new int[] { parent.getIndex( node ) } );
        tree.setSelectionPath( new TreePath( node.getPath() ) );
    }

    /** Removes the selected node, not the root, with the nodes below it. */
    private void removeNode()
    {
        if( edited != null && edited.getParent() != null )
        {
            model.removeNodeFromParent( edited );
        }
    }

    /** Stores the open editor, writes the tree's nodes in preorder (id, parent's index, type, data), and loads it again. */
    private void save()
    {
        apply();
        List<TreeNode> nodes = Collections.list( ((TariffTreeNode)model.getRoot()).preorderEnumeration() );
        Request request = request( "ModuleTreeUpdate" );
        request.setAttribute( "count", nodes.size() );
        for( int i = 0; i < nodes.size(); i++ )
        {
            DefaultTariffTreeNode node = (DefaultTariffTreeNode)nodes.get( i );
            request.setAttribute( "id." + i, node.id );
            request.setAttribute( "parent." + i, nodes.indexOf( node.getParent() ) );
            request.setAttribute( "type." + i, node.type );
            request.setAttribute( "data." + i, node.data );
        }
        if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) )
        {
            load();
        }
    }
}
