/*
 * Tariff tree node for a condition that a value picked from the module_amounts directory lies in a
 * whole-number range, with a unit such as bytes, megabytes or minutes. The node's string map holds
 * amount, from, to and type. extractData parses that map into fields, getView builds the label
 * from those fields, loadData pushes them into the editor widgets, and serializeData writes the
 * widgets back. The widgets are created lazily by getEditorPanel through initEdit, so loadData and
 * serializeData need that call first.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.tariff.DefaultTariffTreeNode;
import seltevo.billing.module.tariff.ModuleTariffConfig;
import seltevo.billing.module.tariff.TariffTree;
import seltevo.billing.module.tariff.TariffTreeNode;
import seltevo.billing.module.tariff.directory.Directory;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class AmountRangeTariffTreeNode extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon( "period" );

    private JLabel view;

    private IntTextField fromTf;
    private IntTextField toTf;
    private BGComboBox amountCombo;
    private BGComboBox typeCombo;

    private int amount;
    private String from;
    private String to;
    private int type;
    private Directory dir;

    @Override
    public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes )
    {
        super.init( id, mtree, type, tree, config, parent, nodes );

        dir = getDirManager().getDirectory( "module_amounts" );
    }

    private void initEdit()
    {
        // typeCombo doubles as the marker that all four widgets exist, since they are created
        // together.
        if( typeCombo == null )
        {
            typeCombo = new BGComboBox();
            // The item ids 0 to 6 are the same indexes getUnitName uses, so a stored type of 2
            // shows MB in both the combo and the label; changing one list needs the same change in
            // the other.
            typeCombo.addItem( new ComboBoxItem( "0", "байт" ) );
            typeCombo.addItem( new ComboBoxItem( "1", "KB" ) );
            typeCombo.addItem( new ComboBoxItem( "2", "MB" ) );
            typeCombo.addItem( new ComboBoxItem( "3", "GB" ) );
            typeCombo.addItem( new ComboBoxItem( "4", "секунд" ) );
            typeCombo.addItem( new ComboBoxItem( "5", "минут" ) );
            typeCombo.addItem( new ComboBoxItem( "6", "часов" ) );

            amountCombo = new BGComboBox( new Vector( dir.getItems() ) );

            fromTf = new IntTextField();
            toTf = new IntTextField();
        }
    }

    @Override
    protected JPanel getEditorPanel()
    {
        initEdit();

        JPanel edit = new JPanel();

        edit.add( new JLabel( "Если " ) );
        edit.add( amountCombo );
        edit.add( new JLabel( " от " ) );
        edit.add( fromTf );
        edit.add( new JLabel( " до " ) );
        edit.add( toTf );
        edit.add( typeCombo );

        return edit;
    }

    @Override
    public Component getView()
    {
        extractData();

        if( view == null )
        {
            view = new JLabel( icon, JLabel.LEFT );
        }

        // For stored data amount=3, from=10, to=20 and type=2, the label reads Если, then the
        // directory name of item 3, then от 10 до 20 MB.
        StringBuffer title = new StringBuffer( 150 );

        title.append( "Если " );

        title.append( dir.getValue( amount ) );
        title.append( " от " );
        title.append( from );
        title.append( " до " );
        title.append( to );
        title.append( " " );
        title.append( getUnitName( type ) );

        view.setText( title.toString() );

        return view;
    }

    /** The title of the unit id, as typeCombo lists them; empty for an unknown id. */
    private String getUnitName( int type )
    {
        String[] names = { "байт", "KB", "MB", "GB", "секунд", "минут", "часов" };
        return type >= 0 && type < names.length ? names[type] : "";
    }

    private void extractData()
    {
        Map<String,String> data = getDataInHash();

        amount = Utils.parseInt( data.get( "amount" ), 0);
        from = data.get( "from" );
        to = data.get( "to" );

        // Type falls back to -1 rather than 0 because 0 is a real unit (bytes); getUnitName maps
        // -1 to an empty string, leaving only a trailing space in the label.
        type = Utils.parseInt( data.get( "type" ), -1);
    }

    @Override
    protected void loadData()
    {
        extractData();

        setDirectoryItemSelection(amountCombo, amount);
        // The unit combo is matched by its string id, so the int type is turned back into text.
        ClientUtils.setComboBoxSelection( typeCombo, String.valueOf( type ) );

        fromTf.setText( from );
        toTf.setText( to );
    }

    @Override
    protected void serializeData()
    {
        Map<String,String> data = new HashMap<String,String>();

        data.put( "from", fromTf.getText() );
        data.put( "to", toTf.getText() );
        data.put( "amount", String.valueOf( getIdFromDirectoryCombo(amountCombo) ) );
        // The unit is saved as the selected item's string id, which extractData later parses into
        // the int index.
        data.put( "type", ClientUtils.getIdFromComboBox( typeCombo ) );

        setDataInHash( data );
    }

}
