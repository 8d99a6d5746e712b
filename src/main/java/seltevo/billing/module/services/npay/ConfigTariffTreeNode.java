/*
 * Tariff tree node that holds a named block of free-form configuration text. It is edited in a
 * name field and a multi-line editor, and shown by its name in the tree. The node's string map
 * keeps name and config: loadData fills the widgets from it, serializeData writes them back, and
 * getView reads the name field directly.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.ConfigEditorPane;
import seltevo.billing.module.tariff.DefaultTariffTreeNode;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class ConfigTariffTreeNode extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon( "config" );

    private JLabel view;
    private JTextField nameText;
    private ConfigEditorPane configPanel;

    /**
     * The widgets are made in the constructor rather than lazily, so loadData and serializeData
     * work even before any editor panel has been built.
     */
    public ConfigTariffTreeNode()
    {
        this.nameText = new JTextField();
        this.configPanel = new ConfigEditorPane();
    }

    private void initEdit()
    {
    }

    @Override
    protected JPanel getEditorPanel()
    {
        initEdit();

        JPanel edit = new JPanel( new GridBagLayout() );

        edit.setMinimumSize( new Dimension( 400, 300 ) );
        edit.setPreferredSize( new Dimension( 400, 300 ) );

        edit.add( new JLabel( "Название " ),
            new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 )
        );

        edit.add( nameText,
            new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 )
        );

        edit.add( new JLabel( "Параметры " ),
            new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 )
        );

        // Only this row has vertical weight and BOTH fill, so the config editor takes all the
        // height left over by the three fixed rows.
        edit.add( new JScrollPane( configPanel ),
            new GridBagConstraints( 0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 0, 0, 0 ), 0, 0 )
        );

        return edit;
    }

    @Override
    public Component getView()
    {
        if( view == null )
        {
            view = new JLabel( icon, JLabel.LEFT );
        }

        // The label shows whatever is in the name field, so it stays empty until loadData has
        // filled that field.
        view.setText( nameText.getText() );

        return view;
    }

    private void extractData()
    {
        Map<String,String> data = getDataInHash();

        nameText.setText( data.get( "name" ) );
        // Line breaks are stored as the {str_b} placeholder, so a config with lines a and b is
        // saved as a{str_b}b and split back here. The braces are escaped because replaceAll takes
        // a regex.
        configPanel.setText( Utils.maskNull( data.get( "config" ) ).replaceAll( "\\{str_b\\}", "\n" ) );
    }

    @Override
    protected void loadData()
    {
        extractData();
    }

    @Override
    protected void serializeData()
    {
        Map<String,String> data = new HashMap<String,String>();

        data.put( "name", nameText.getText() );
        data.put( "config", configPanel.getText().replaceAll( "\n", "{str_b}" ) );

        setDataInHash( data );
    }

}
