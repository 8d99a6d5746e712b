/*
 * Tariff tree node that marks one service for quarterly charging. Its data hash holds the service
 * id under "sid" and, once saved, a fixed mode of "quarter". getView shows the service name from
 * the "services" directory, getEditorPanel lazily builds a service combo from the same directory,
 * loadData selects the stored id in that combo, and serializeData writes the chosen id back. init
 * must run first, because it looks up the directory that the other methods read.
 */
package seltevo.billing.module.services.npay;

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

public class QuarterCalculateModeTariffTreeNode extends DefaultTariffTreeNode {
    /**
     * Shared by all instances of this node type.
     */
    private static Icon icon = ClientUtils.getIcon("services");

    private JLabel view;
    private int sid;
    private BGComboBox serviceCombo;
    private Directory dir;

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes) {
        super.init(id, mtree, type, tree, config, parent, nodes);

        dir = getDirManager().getDirectory("services");
    }

    /**
     * The label is created once and reused, but its text is rebuilt on each call from the current
     * data hash.
     */
    public Component getView() {
        if (null == view) {
            view = new JLabel(icon, JLabel.LEFT);
        }
        extractData();

        StringBuffer title = new StringBuffer(100);
        title.append(dir.getValue(sid));
        title.append(" поквартальный режим снятия");

        view.setText(title.toString());

        return view;
    }

    protected JPanel getEditorPanel() {
        initEdit();

        JPanel edit = new JPanel();
        edit.add(new JLabel("Услуга "));
        edit.add(serviceCombo);
        edit.add(new JLabel(" поквартальное снятие  "));

        return edit;
    }

    private void initEdit() {
        if (null == serviceCombo) {
            // Built only once, so the combo keeps the directory items present at the first edit.
            serviceCombo = new BGComboBox(new Vector(dir.getItems()));
        }
    }

    /**
     * A missing or non-numeric sid falls back to 0.
     */
    private void extractData() {
        Map<String, String> data = getDataInHash();

        sid = Utils.parseInt(data.get("sid"), 0);
    }

    protected void loadData() {
        extractData();

        setDirectoryItemSelection(serviceCombo, sid);
    }

    protected void serializeData() {
        Map<String, String> data = new HashMap<String, String>(5);
        data.put("sid", String.valueOf(getIdFromDirectoryCombo(serviceCombo)));
        // The mode is constant, and loadData does not read it back.
        data.put("mode", "quarter");

        setDataInHash(data);
    }
}
