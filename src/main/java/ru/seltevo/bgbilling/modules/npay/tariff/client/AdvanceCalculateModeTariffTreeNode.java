/*
 * Tariff-tree node that links one service from the "services" directory to an advance charging
 * mode. init fetches the directory, getEditorPanel builds the service combo once, loadData copies
 * the stored sid into that combo, and serializeData writes the chosen id back with a fixed mode of
 * "advance". getView rebuilds the tree label from the stored data on every call, so the label
 * follows the latest saved values.
 */
package ru.seltevo.bgbilling.modules.npay.tariff.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.services.npay.MonthCalculateModeTariffTreeNode;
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
import ru.seltevo.common.model.IdTitle;

public class AdvanceCalculateModeTariffTreeNode extends
        MonthCalculateModeTariffTreeNode
        {
    /**
     * Static, so every node of this type shares one icon, loaded when the class is initialised.
     */
    private static Icon icon = ClientUtils.getIcon("services");

    private JLabel view;

    private int sid;
    private BGComboBox <IdTitle> serviceCombo;
    private Directory dir;

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes)
    {
        super.init(id, mtree, type, tree, config, parent, nodes);
        dir = getDirManager().getDirectory("services");
    }

    /**
     * Creates the combo only on first use, so later editor openings reuse the same combo; its
     * items are the directory contents at that first moment.
     */
    private void initEdit()
    {
        if (serviceCombo == null)
        {
            serviceCombo = new BGComboBox(new Vector(dir.getItems()));
        }
    }

    protected JPanel getEditorPanel()
    {
        initEdit();

        JPanel edit = new JPanel();
        edit.add(new JLabel("Услуга "));
        edit.add(serviceCombo);
        edit.add(new JLabel(getEditorSuffix()));

        return edit;
    }

    public Component getView()
    {
        if (view == null)
            view = new JLabel(icon, JLabel.LEFT);
        // Re-reads sid before building the text; e.g. a stored sid of "3" gives the directory
        // value for 3 followed by the label suffix, and a missing sid is parsed with the default
        // 0.
        extractData();

        StringBuffer title = new StringBuffer(100);
        title.append(dir.getValue(sid));
        title.append(getLabelSuffix());
        view.setText(title.toString());
        return view;
    }

    protected String getEditorSuffix()
    {
        return " авансовое снятие  ";
    }

    protected String getLabelSuffix()
    {
        return " авансовый режим снятия";
    }

    private void extractData()
    {
        Map<String, String> data = getDataInHash();
        sid = Utils.parseInt(data.get("sid"), 0);
    }

    protected void loadData()
    {
        extractData();
        // Uses the combo created in getEditorPanel, so the editor panel has to be built before
        // this runs.
        setDirectoryItemSelection(serviceCombo, sid);
    }

    protected void serializeData()
    {
        Map<String, String> data = new HashMap<String, String>(5);
        data.put("sid", String.valueOf(getIdFromDirectoryCombo(serviceCombo)));
        // Only sid is read back by extractData; mode is written as a fixed marker for this node
        // type.
        data.put("mode", "advance");
        setDataInHash(data);
    }
}
