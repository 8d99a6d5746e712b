/* Stand-in for the billing host: the client's helpers for answers, lists, combo boxes, tables and dialogs. */
package ru.seltevo.bgbilling.client.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.common.table.BGTable;

public class ClientUtils
{
    public static final int MESSAGE = 0;
    public static final int CONFIRM = 1;
    public static final int INPUT = 2;

    /** Shows a dialog of the stand-in; tests replace it to answer without a window. */
    public interface Dialog
    {
        /** MESSAGE gives null, CONFIRM "yes" or null, INPUT the text entered or null. */
        String show( int kind, String title, String message );
    }

    public static Dialog dialog = ( kind, title, message ) -> {
        if( kind == CONFIRM )
        {
            return JOptionPane.showConfirmDialog( null, message, title, JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ? "yes" : null;
        }
        if( kind == INPUT )
        {
            return JOptionPane.showInputDialog( null, message, title, JOptionPane.QUESTION_MESSAGE );
        }
        JOptionPane.showMessageDialog( null, message, title, JOptionPane.INFORMATION_MESSAGE );
        return null;
    };

    public static boolean confirm( String message, String title )
    {
        return dialog.show( CONFIRM, title, message ) != null;
    }

    /** True for the status ok; otherwise shows the answer's text. */
    public static boolean checkStatus( Document doc )
    {
        Element data = doc.getDocumentElement();
        if( "ok".equals( data.getAttribute( "status" ) ) )
        {
            return true;
        }
        dialog.show( MESSAGE, "Ошибка", data.getTextContent() );
        return false;
    }

    /** The icon of that name among the client's images (img/), null when there is none. */
    public static Icon getIcon( String name )
    {
        URL url = ClientUtils.class.getResource( "/img/" + name );
        return url == null ? null : new ImageIcon( url );
    }

    /** The items of the node's child elements in the list; the item whose id is selected gets selected. */
    public static void buildList( JList<ListItem> list, Node node, String selected )
    {
        Vector<ListItem> items = new Vector<>();
        for( Element element : XMLUtils.selectElements( node, "*" ) )
        {
            items.add( new ListItem( element ) );
        }
        list.setListData( items );
        setListSelection( list, selected );
    }

    public static void buildList( JList<ListItem> list, Node node )
    {
        buildList( list, node, "" );
    }

    /** Selects the items whose ids are in the comma list. */
    public static void setListSelection( JList<ListItem> list, String ids )
    {
        List<String> wanted = Arrays.asList( String.valueOf( ids ).split( "\\s*,\\s*" ) );
        List<Integer> indices = new ArrayList<>();
        for( int i = 0; i < list.getModel().getSize(); i++ )
        {
            if( wanted.contains( String.valueOf( list.getModel().getElementAt( i ).getAttribute( "id" ) ) ) )
            {
                indices.add( i );
            }
        }
        list.setSelectedIndices( indices.stream().mapToInt( Integer::intValue ).toArray() );
    }

    public static String getIdFromList( JList<ListItem> list )
    {
        ListItem item = list.getSelectedValue();
        return item == null ? null : String.valueOf( item.getAttribute( "id" ) );
    }

    /** The combo box gets the items of the element's children, and selects the one with that id. */
    public static void buildComboBox( JComboBox<ComboBoxItem> combo, Element element, String selected )
    {
        combo.removeAllItems();
        for( Element item : XMLUtils.selectElements( element, "*" ) )
        {
            combo.addItem( new ComboBoxItem( item.getAttribute( "id" ), item.getAttribute( "title" ) ) );
        }
        setComboBoxSelection( combo, selected );
    }

    public static void setComboBoxSelection( JComboBox<?> combo, String id )
    {
        for( int i = 0; i < combo.getItemCount(); i++ )
        {
            if( combo.getItemAt( i ) instanceof ComboBoxItem && ((ComboBoxItem)combo.getItemAt( i )).getId().equals( id ) )
            {
                combo.setSelectedIndex( i );
            }
        }
    }

    public static String getIdFromComboBox( JComboBox<?> combo )
    {
        Object item = combo.getSelectedItem();
        return item instanceof ComboBoxItem ? ((ComboBoxItem)item).getId() : null;
    }

    /** The value of the column in the selected row; null when no row is selected. */
    public static String getRowId( BGTable table )
    {
        return getRowId( table, null, "id" );
    }

    public static String getRowId( BGTable table, String defaultValue, String column )
    {
        int row = table.getSelectedRow();
        return row < 0 ? defaultValue : table.getRowValue( row, column );
    }

    /** The lines of the element's row children, joined with line breaks. */
    public static String linesToString( Element element )
    {
        List<String> lines = new ArrayList<>();
        NodeList rows = element == null ? null : element.getElementsByTagName( "row" );
        for( int i = 0; rows != null && i < rows.getLength(); i++ )
        {
            lines.add( ((Element)rows.item( i )).getAttribute( "value" ) );
        }
        return String.join( "\n", lines );
    }
}
