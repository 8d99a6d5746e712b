/*
 * Tariff-tree node that picks one tariff option from the "tariff_option" directory, says whether
 * its cost is set ("=", key 0) or added ("+", key 1), and says how it applies: unconditionally
 * (0), proportionally (1) or in proportion to count (2). The stored data is a map with the keys
 * option, add and mode, each holding an integer. getEditorPanel builds the three combos once,
 * loadData fills them from the stored map, and serializeData writes their selected keys back.
 * getView rebuilds the tree label from the stored map on every call.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.client;

import seltevo.billing.module.common.BGComboBox;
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
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.KeyValue;

public class OptionTariffTreeNode
    extends DefaultTariffTreeNode
{
    private static Icon icon = ClientUtils.getIcon("cake");

    private JLabel view;

    private int option;
    private int add;
    private int mode;

    /**
     * Key/label pairs: the keys are the integers saved under add and mode, and the labels are what
     * the combos show.
     */
    private final KeyValue<Integer, String> COST_SET = new KeyValue<Integer, String>(0, "=");
    private final KeyValue<Integer, String> COST_ADD = new KeyValue<Integer, String>(1, "+");
    private final KeyValue<Integer, String> MODE_ON = new KeyValue<Integer, String>(0, "безусловно");
    private final KeyValue<Integer, String> MODE_PROPORTIONAL = new KeyValue<Integer, String>(1, "пропорционально");
    private final KeyValue<Integer, String> MODE_PROPORTIONAL_COUNT = new KeyValue<Integer, String>(2, "пропорц. количеству");

    private BGComboBox optionCombo;
    private BGUComboBox<KeyValue<Integer, String>> addCombo;
    private BGUComboBox<KeyValue<Integer, String>> modeCombo;
    private Directory dir;

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes)
    {
        super.init(id, mtree, type, tree, config, parent, nodes);
        dir = getDirManager().getDirectory("tariff_option");
    }

    protected JPanel getEditorPanel()
    {
        // All three combos are created together on the first opening, so the null check on
        // optionCombo also covers the other two; loadData and serializeData use these combos and
        // expect this code to have run first.
        if (optionCombo == null)
        {
            optionCombo = new BGComboBox(new Vector(dir.getItems()));
            addCombo = new BGUComboBox<KeyValue<Integer, String>>(KeyValue.class, Integer.class, String.class);
            modeCombo = new BGUComboBox<KeyValue<Integer, String>>(KeyValue.class, Integer.class, String.class);

            // "+" is inserted before "="; the order only affects the list, because the saved value
            // is the key.
            addCombo.addItem(COST_ADD);
            addCombo.addItem(COST_SET);

            modeCombo.addItem(MODE_ON);
            modeCombo.addItem(MODE_PROPORTIONAL);
            modeCombo.addItem(MODE_PROPORTIONAL_COUNT);
        }

        JPanel edit = new JPanel();
        edit.add(new JLabel("Опция "));
        edit.add(optionCombo);
        edit.add(addCombo);
        edit.add(modeCombo);

        return edit;
    }

    public Component getView()
    {
        if (view == null)
            view = new JLabel(icon, JLabel.LEFT);
        // Refreshes the fields from the stored data so the label matches what was last saved.
        extractData();

        StringBuffer title = new StringBuffer(100);
        title.append(dir.getValue(option));
        // Any add value other than 0 is shown as "+"; e.g. add=1 with mode=2 gives the option
        // title, ": + " and the count-proportional text.
        if (add == COST_SET.getKey())
        {
            title.append(": = ");
        }
        else title.append(": + ");

        // Mode values other than 1 and 2, including the default 0, show the unconditional text.
        if (mode == MODE_PROPORTIONAL.getKey())
            title.append("пропорционально");
        else if (mode == MODE_PROPORTIONAL_COUNT.getKey())
            title.append("пропорционально количеству");
        else title.append("безусловно");

        view.setText(title.toString());
        return view;
    }

    private void extractData()
    {
        Map<String, String> data = getDataInHash();
        // Missing keys default to 0, which means option 0, the "=" cost and the unconditional
        // mode.
        option = Utils.parseInt(data.get("option"), 0);
        add = Utils.parseInt(data.get("add"), 0);
        mode = Utils.parseInt(data.get("mode"), 0);
    }

    protected void loadData()
    {
        extractData();
        setDirectoryItemSelection(optionCombo, option);
        addCombo.setSelectedItem(add);
        modeCombo.setSelectedItem(mode);
    }

    protected void serializeData()
    {
        Map<String, String> data = new HashMap<String, String>(5);
        data.put("option", String.valueOf(getIdFromDirectoryCombo(optionCombo)));
        // The casts rely on every combo item being a KeyValue, which is the case because only the
        // constants above are added.
        data.put("add", String.valueOf(((KeyValue<Integer, String>)addCombo.getSelectedItem()).getKey()));
        data.put("mode", String.valueOf(((KeyValue<Integer, String>)modeCombo.getSelectedItem()).getKey()));

        setDataInHash(data);
    }
}
