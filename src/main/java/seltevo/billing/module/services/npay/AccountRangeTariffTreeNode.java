/*
 * Tariff tree node for a condition that a value from the module_accounts directory lies between
 * two numbers. It is shown as a one-line label and edited through a combo box and two number
 * fields. The node's string map holds the keys account, from and to. extractData copies that map
 * into fields, getView and loadData read those fields, and serializeData writes the editor widgets
 * back. The widgets exist only after getEditorPanel has run initEdit, so loadData and
 * serializeData depend on that call coming first.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.FloatTextField;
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

public class AccountRangeTariffTreeNode extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon( "period_yel.gif" );

    private JLabel view;

    private FloatTextField fromTf;
    private FloatTextField toTf;
    private BGComboBox accountCombo;

    private int account;
    private String from;
    private String to;
    private Directory dir;

    @Override
    public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes )
    {
        super.init( id, mtree, type, tree, config, parent, nodes );

        // The directory supplies both the combo items and the names getView prints, so it must be
        // set here before either is used.
        dir = getDirManager().getDirectory( "module_accounts" );
    }

    private void initEdit()
    {
        // Builds the widgets once; later calls reuse them, so values loaded into them carry over
        // to every editor panel built afterwards.
        if( accountCombo == null )
        {
            accountCombo = new BGComboBox( new Vector( dir.getItems() ) );

            fromTf = new FloatTextField();
            toTf = new FloatTextField();
        }
    }

    @Override
    protected JPanel getEditorPanel()
    {
        initEdit();

        JPanel edit = new JPanel();

        edit.add( new JLabel( "Если " ) );
        edit.add( accountCombo );
        edit.add( new JLabel( " от " ) );
        edit.add( fromTf );
        edit.add( new JLabel( " до " ) );
        edit.add( toTf );

        return edit;
    }

    @Override
    public Component getView()
    {
        // Re-reads the stored map on every call, so the label matches the last saved data rather
        // than what is currently typed in the editor.
        extractData();

        if( view == null )
        {
            view = new JLabel( icon, JLabel.LEFT );
        }

        StringBuffer title = new StringBuffer( 150 );

        title.append( "Если " );

        title.append( dir.getValue( account ) );
        title.append( " от " );
        title.append( from );
        title.append( " до " );
        title.append( to );

        view.setText( title.toString() );

        return view;
    }

    private void extractData()
    {
        Map<String,String> data = getDataInHash();

        // The account id falls back to 0, the default passed to Utils.parseInt.
        account = Utils.parseInt( data.get( "account" ), 0);
        from = data.get( "from" );
        to = data.get( "to" );
    }

    @Override
    protected void loadData()
    {
        extractData();

        setDirectoryItemSelection(accountCombo, account);

        fromTf.setText( from );
        toTf.setText( to );
    }

    @Override
    protected void serializeData()
    {
        Map<String,String> data = new HashMap<String,String>( 5 );

        data.put( "from", fromTf.getText() );
        data.put( "to", toTf.getText() );
        // Stores the directory id of the chosen item, not its displayed name, which is what
        // extractData parses back and getView looks up.
        data.put( "account", String.valueOf( getIdFromDirectoryCombo(accountCombo) ) );

        setDataInHash( data );
    }
}
