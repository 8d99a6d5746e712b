/*
 * Stand-in for the billing host: the base of a module's panel on a contract's tab or an entity's
 * card. The module is the last part of the panel's package; its description (<module>-module.xml
 * among the resources) is moduleDoc.
 */
package seltevo.billing.module.services;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.Request;
import seltevo.billing.module.common.table.BGTable;

public abstract class ServicePanel
    extends JPanel
    implements ActionListener
{
    /** What the panel gets from the client beside its fields: the kernel's services and error display. */
    public class Context
    {
        public <T> T getPort( Class<T> port )
            throws BGException
        {
            try
            {
                return port.getDeclaredConstructor().newInstance();
            }
            catch( ReflectiveOperationException e )
            {
                throw new BGException( e );
            }
        }

        public int getContractId()
        {
            return cid;
        }

        public void processException( BGException e )
        {
            ClientUtils.dialog.show( ClientUtils.MESSAGE, "Ошибка", e.getMessage() );
        }
    }

    protected String module;
    protected String rb_name;
    protected Document moduleDoc;
    /** The item (or on an entity's card, the entity) the panel works on. */
    protected String id;
    /** The object the panel is bound to; 0 for none. */
    protected int objectId;
    protected Map<String, Object> params = new HashMap<>();
    private int mid;
    private int cid;

    protected ServicePanel()
    {
        String pkg = getClass().getPackage().getName();
        module = pkg.substring( pkg.lastIndexOf( '.' ) + 1 );
        rb_name = pkg + ".setup";
        try( InputStream in = ServicePanel.class.getResourceAsStream( "/" + module + "-module.xml" ) )
        {
            moduleDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( in );
        }
        catch( Exception e )
        {
            throw new IllegalStateException( "No description of the module " + module, e );
        }
    }

    /** Set by the client before setData. */
    public void init( int mid, int cid, String id, int objectId, Map<String, Object> params )
    {
        this.mid = mid;
        this.cid = cid;
        this.id = id;
        this.objectId = objectId;
        this.params.putAll( params );
    }

    public int getModuleId()
    {
        return mid;
    }

    public int getContractId()
    {
        return cid;
    }

    public Context getContext()
    {
        return new Context();
    }

    protected Document getDocument( Request request )
    {
        return TransferManager.getDocument( request );
    }

    public void setData()
    {
    }

    /** Saves what the panel holds; false when it could not. */
    public boolean updateData()
    {
        return true;
    }

    public void newItem()
    {
    }

    public void editItem()
    {
    }

    public void deleteItem()
    {
    }

    /** The tool bar's commands newItem, editItem and deleteItem. */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        switch( e.getActionCommand() )
        {
            case "newItem":
                newItem();
                break;
            case "editItem":
                editItem();
                break;
            case "deleteItem":
                deleteItem();
                break;
            default:
        }
    }

    protected JPopupMenu createPopupMenu( BGTable table )
    {
        JPopupMenu menu = new JPopupMenu();
        table.setComponentPopupMenu( menu );
        return menu;
    }

    /** The item moves the selected row's item (its column value sent as the parameter) to another contract. */
    protected void initTransferContractPopup( JPopupMenu menu, BGTable table, String action, String column, String parameter )
    {
        contractPopup( menu, "Перенести на другой договор", table, action, column, parameter, false );
    }

    /** The item moves the selected row's item to another contract from a date. */
    protected void initWrapContractPopup( JPopupMenu menu, BGTable table, String action, String column, String parameter )
    {
        contractPopup( menu, "Перенести на другой договор с даты", table, action, column, parameter, true );
    }

    private void contractPopup( JPopupMenu menu, String title, BGTable table, String action, String column, String parameter, boolean fromDate )
    {
        JMenuItem item = new JMenuItem( title );
        item.addActionListener( e -> {
            String value = ClientUtils.getRowId( table, null, column );
            String cidTo = Utils.isBlankString( value ) ? null : ClientUtils.dialog.show( ClientUtils.INPUT, title, "Код договора:" );
            String date = fromDate && cidTo != null ? ClientUtils.dialog.show( ClientUtils.INPUT, title, "С даты (дд.мм.гггг):" ) : "";
            if( Utils.notBlankString( cidTo ) && date != null )
            {
                Request request = new Request();
                request.setModule( module );
                request.setAction( action );
                request.setModuleId( mid );
                request.setContractId( cid );
                request.setAttribute( parameter, value );
                request.setAttribute( "cid_to", cidTo.trim() );
                request.setAttribute( "from_date", fromDate ? date.trim() : null );
                if( ClientUtils.checkStatus( getDocument( request ) ) )
                {
                    setData();
                }
            }
        } );
        menu.add( item );
    }

    /**
     * The contract's objects, with "0" for none first; all of them or only those open today. The
     * object of that id is selected. A panel bound to an object shows only that one, not to be changed.
     */
    protected void buildObjectCombo( BGComboBox<ComboBoxItem> combo, boolean showAll, String oid )
    {
        Request request = new Request();
        request.setModule( "contract" );
        request.setAction( "ObjectList" );
        request.setContractId( cid );
        request.setAttribute( "showAll", showAll );
        Document doc = getDocument( request );
        combo.removeAllItems();
        combo.addItem( new ComboBoxItem( "0", "-- нет --" ) );
        if( ClientUtils.checkStatus( doc ) )
        {
            XMLUtils.selectElements( doc, "/data/objects/item" ).stream()
                .filter( item -> objectId <= 0 || item.getAttribute( "id" ).equals( String.valueOf( objectId ) ) )
                .forEach( item -> combo.addItem( new ComboBoxItem( item.getAttribute( "id" ), item.getAttribute( "title" ) ) ) );
        }
        ClientUtils.setComboBoxSelection( combo, objectId > 0 ? String.valueOf( objectId ) : oid );
        combo.setEnabled( objectId <= 0 );
    }
}
