/*
 * Stand-in for the billing host: the client launcher. It opens the module's panels in a plain
 * window, the requests answered by the server dispatcher in this JVM.
 *   contract mid=.. cid=.. [objectId=..]                     the contract's npay tab, with its tool bar
 *   entity mid=<entity module> cid=.. id=<entity> npayMid=.. [objectId=..]  an entity's services; Save sends them
 *   config mid=..                                           the configuration window through ActionServiceConfig
 *   group mid=..                                            the group operation over contracts
 *   pattern mid=.. file=<pattern.xml>                       the contract pattern item; Save writes the file, read at start
 *   editor mid=.. tpid=..                                   the tariff editor on the plan's tree for the module
 */
package seltevo.billing.standin;

import java.awt.BorderLayout;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.common.Utils;
import seltevo.billing.module.common.DialogToolBar;
import seltevo.billing.module.contract.pattern.PatternModuleTabPanel;
import seltevo.billing.module.services.ServicePanel;
import seltevo.billing.module.services.npay.ActionServiceConfig;
import seltevo.billing.module.services.npay.ContractGroupOperationFactory;
import seltevo.billing.module.services.npay.EntityServicePropertiesPanel;
import seltevo.billing.module.services.npay.PatternModuleTabPanelItemFactory;
import seltevo.billing.module.services.npay.PayServiceConfigRecalculate;
import seltevo.billing.module.services.npay.ServicePropertiesPanel;
import seltevo.billing.module.admin.ContractGroupOperation;
import seltevo.billing.module.tariff.TariffTree;

public class ClientLauncher
{
    public static void main( String[] args )
    {
        Map<String, String> parameters = ServerLauncher.parameters( args, Math.min( 1, args.length ) );
        int mid = Utils.parseInt( parameters.get( "mid" ), 0 );
        int cid = Utils.parseInt( parameters.get( "cid" ), 0 );
        SwingUtilities.invokeLater( () -> {
            try
            {
                open( args.length > 0 ? args[0] : "", mid, cid, parameters );
            }
            catch( Exception e )
            {
                e.printStackTrace();
                System.exit( 1 );
            }
        } );
    }

    private static void open( String panel, int mid, int cid, Map<String, String> parameters )
        throws Exception
    {
        JPanel content = new JPanel( new BorderLayout() );
        switch( panel )
        {
            case "contract":
                ServicePanel contract = new ServicePropertiesPanel();
                contract.init( mid, cid, null, Utils.parseInt( parameters.get( "objectId" ), 0 ), Map.of() );
                DialogToolBar toolBar = new DialogToolBar();
                toolBar.setDefaultButtons( contract );
                toolBar.setToolBar( new String[] { "newItem", "editItem", "deleteItem" } );
                content.add( toolBar, BorderLayout.NORTH );
                show( content, contract, "contract " + cid );
                contract.setData();
                break;
            case "entity":
                ServicePanel entity = new EntityServicePropertiesPanel();
                Map<String, Object> params = new HashMap<>();
                params.put( "npayMid", Utils.parseInteger( parameters.get( "npayMid" ), null ) );
                params.put( "objectId", parameters.get( "objectId" ) );
                entity.init( mid, cid, parameters.get( "id" ), 0, params );
                content.add( button( "Сохранить", () -> {
                    System.out.println( "updateData: " + entity.updateData() );
                    entity.setData();
                } ), BorderLayout.SOUTH );
                show( content, entity, "entity " + parameters.get( "id" ) );
                entity.setData();
                break;
            case "config":
                ActionServiceConfig action = new ActionServiceConfig();
                action.init( "npay", mid );
                action.addTab( "Пересчет", new PayServiceConfigRecalculate() );
                action.actionPerformed( null );
                break;
            case "group":
                show( content, new ContractGroupOperation( String.valueOf( mid ), "npay", new ContractGroupOperationFactory() ), "group operation" );
                break;
            case "pattern":
                PatternModuleTabPanel pattern = new PatternModuleTabPanel( mid, "npay", new PatternModuleTabPanelItemFactory() );
                File file = new File( parameters.get( "file" ) );
                pattern.setData( file.exists() ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( file ).getDocumentElement() : null );
                content.add( button( "Сохранить", () -> savePattern( pattern, file ) ), BorderLayout.SOUTH );
                show( content, pattern, "pattern " + file );
                break;
            case "editor":
                show( content, new TariffTree( "npay", mid, Utils.parseInt( parameters.get( "tpid" ), 0 ) ), "tariff plan " + parameters.get( "tpid" ) );
                break;
            default:
                System.err.println( "usage: contract|entity|config|group|pattern|editor mid=.. [cid=..] [name=value]..." );
                System.exit( 2 );
        }
    }

    private static JButton button( String title, Runnable action )
    {
        JButton button = new JButton( title );
        button.addActionListener( e -> action.run() );
        return button;
    }

    private static void show( JPanel content, JComponent panel, String title )
    {
        content.add( panel );
        JFrame frame = new JFrame( "npay: " + title );
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        frame.add( content );
        frame.setSize( 1000, 700 );
        frame.setVisible( true );
    }

    /** The pattern <pattern><data><modules/></data></pattern> with what the items write, into the file. */
    private static void savePattern( PatternModuleTabPanel pattern, File file )
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement( "pattern" );
            doc.appendChild( root );
            Element modules = doc.createElement( "modules" );
            root.appendChild( doc.createElement( "data" ) ).appendChild( modules );
            pattern.serialise( modules );
            TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( file ) );
            System.out.println( "saved " + file );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( e );
        }
    }
}
