/*
 * A tariff-tree node that selects one service from the "services" directory and marks it for
 * yearly charging. init fetches the directory. getEditorPanel lazily creates the service combo,
 * and loadData selects the stored service in it, so loadData depends on getEditorPanel having run.
 * serializeData saves the chosen service id together with a fixed mode.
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

public class YearCalculateModeTariffTreeNode extends DefaultTariffTreeNode {

    private static Icon icon = ClientUtils.getIcon("services");
    private JLabel view;
    private int sid;

    private BGComboBox serviceCombo;
    private Directory dir;

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes) {
        super.init(id, mtree, type, tree, config, parent, nodes);
        // Both getView and the combo read this directory, so init must come before them.
        dir = getDirManager().getDirectory("services");
    }

    private void initEdit() {
        if (serviceCombo == null) {
            // Created once and reused; its items are those of the directory at the first edit.
            serviceCombo = new BGComboBox(new Vector(dir.getItems()));
        }
    }

    protected JPanel getEditorPanel() {
        initEdit();
        JPanel edit = new JPanel();

        edit.add(new JLabel("Услуга "));
        edit.add(serviceCombo);
        edit.add(new JLabel(" погодовое снятие  "));
        return edit;
    }

    /**
     * The label text is the directory title of the stored service id, re-read from the node data
     * on every call.
     */
    public Component getView() {
        if (view == null) {
            view = new JLabel(icon, JLabel.LEFT);
        }
        extractData();

        StringBuffer title = new StringBuffer(100);
        title.append(dir.getValue(sid));
        title.append(" погодовой режим снятия");
        view.setText(title.toString());

        return view;
    }

    private void extractData() {
        Map<String, String> data = getDataInHash();
        // A missing "sid" is passed to parseInt with 0 as its fallback value.
        sid = Utils.parseInt(data.get("sid"), 0);
    }

    protected void loadData() {
        extractData();
        setDirectoryItemSelection(serviceCombo, sid);
    }

    protected void serializeData() {
        HashMap<String, String> data = new HashMap<String, String>(5);
        data.put("sid", String.valueOf(getIdFromDirectoryCombo(serviceCombo)));
        // The mode is always written as "year"; extractData never reads it back.
        data.put("mode", "year");
        setDataInHash(data);
    }
}
