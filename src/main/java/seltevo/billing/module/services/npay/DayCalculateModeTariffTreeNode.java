/*
 * Tariff tree node that sets how a daily charge is taken for a service from the services
 * directory: in advance for the month, or up to the current day. The node's string map holds sid
 * and type, and serializeData also writes a fixed mode of day. extractData parses the map for
 * getView and loadData. The widgets appear only after getEditorPanel has run initEdit.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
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

public class DayCalculateModeTariffTreeNode extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon( "services" );

    private JLabel view;

    private String calcType;
    private int sid;
    private BGComboBox serviceCombo;
    private BGComboBox calcTypeCombo;
    private Directory dir;

    @Override
    public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes )
    {
        super.init( id, mtree, type, tree, config, parent, nodes );

        dir = getDirManager().getDirectory( "services" );
    }

    private void initEdit()
    {
        if( calcTypeCombo == null )
        {
            calcTypeCombo = new BGComboBox();
            // Id 0 means in advance for the month and id 1 means up to the current day; getView
            // prints the same two texts.
            calcTypeCombo.addItem( new ComboBoxItem( "0", "авансом за месяц" ) );
            calcTypeCombo.addItem( new ComboBoxItem( "1", "до текущего дня" ) );

            serviceCombo = new BGComboBox( new Vector( dir.getItems() ) );
        }
    }

    @Override
    protected JPanel getEditorPanel()
    {
        initEdit();

        JPanel edit = new JPanel();

        edit.add( new JLabel( "Услуга " ) );
        edit.add( serviceCombo );
        edit.add( new JLabel( " подневной режим снятия " ) );
        edit.add( calcTypeCombo );

        return edit;
    }

    @Override
    public Component getView()
    {
        if( view == null )
        {
            view = new JLabel( icon, JLabel.LEFT );
        }

        extractData();

        StringBuffer title = new StringBuffer( 100 );

        title.append( dir.getValue( sid ) );
        title.append( " подневной режим снятия" );

        // The check uses endsWith, so a stored type of 10 counts as 0, and any value ending in
        // neither digit, including an empty one, gets no suffix.
        if( calcType.endsWith( "0" ) )
        {
            title.append( " авансом за месяц" );
        }
        else if( calcType.endsWith( "1" ) )
        {
            title.append( " до текущего дня" );
        }

        view.setText( title.toString() );

        return view;
    }

    private void extractData()
    {
        Map<String,String> data = getDataInHash();

        // Kept as text because getView matches it by suffix and loadData uses it directly as the
        // combo id.
        calcType = Utils.maskNull( data.get( "type" ) );

        sid = Utils.parseInt( data.get( "sid" ), 0);
    }

    @Override
    protected void loadData()
    {
        extractData();

        ClientUtils.setComboBoxSelection( calcTypeCombo, calcType );
        setDirectoryItemSelection(serviceCombo, sid);
    }

    @Override
    protected void serializeData()
    {
        Map<String,String> data = new HashMap<String,String>();

        data.put( "type", ClientUtils.getIdFromComboBox( calcTypeCombo ) );
        data.put( "sid", String.valueOf( getIdFromDirectoryCombo( serviceCombo ) ) );
        // The mode key is written on every save but is never read back by this node.
        data.put( "mode", "day" );

        setDataInHash( data );
    }
}
