/*
 * A tariff-tree node that stores an account id and a cost and shows them as "Дополнить <account
 * title> до <cost>". init fetches the "module_accounts" directory, which later calls rely on. The
 * editor widgets are made lazily by getEditorPanel. loadData copies the node's hash data into
 * those widgets and serializeData writes them back, so loadData needs getEditorPanel to have run
 * first.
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

public class YearAddModeCostTariffTreeNode extends DefaultTariffTreeNode {

    private static Icon icon = ClientUtils.getIcon("coin");
    private JLabel view;

    private int account;
    private String cost;
    private String accountTitle;

    private FloatTextField costTf;
    private Directory dir;
    private BGComboBox accountCombo;

    @Override
    public void init(int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent, Map<Integer, List<Element>> nodes) {
        super.init(id, mtree, type, tree, config, parent, nodes);
        // Every later step uses dir, so init must run before the view or editor is built.
        dir = getDirManager().getDirectory("module_accounts");
    }

    private void initEdit() {
        if (costTf == null) {
            costTf = new FloatTextField();
            // The combo is built from the directory items once, on first edit, and reused
            // afterwards.
            accountCombo = new BGComboBox(new Vector(dir.getItems()));
        }
    }

    protected JPanel getEditorPanel() {
        initEdit();
        JPanel edit = new JPanel();
        edit.add(new JLabel("Дополнить "));
        edit.add(accountCombo);
        edit.add(new JLabel(" до "));
        edit.add(costTf);

        return edit;
    }

    /**
     * Reuses one label but re-reads the stored data on each call, so the text follows the latest
     * serialized values.
     */
    public Component getView() {
        if (view == null) {
            view = new JLabel(icon, JLabel.LEFT);
        }
        extractData();
        StringBuffer title = new StringBuffer();
        title.append("Дополнить ");
        title.append(accountTitle);
        title.append(" до ");
        title.append(cost);
        title.append(" ");
        view.setText(title.toString());

        return view;
    }

    private void extractData() {
        Map<String, String> data = getDataInHash();
        cost = Utils.maskNull(data.get("cost"));
        // A missing "account" key is passed to parseInt with 0 as its fallback value.
        account = Utils.parseInt(data.get("account"), 0);
        accountTitle = dir.getValue(account);
    }

    protected void loadData() {
        extractData();
        // costTf is created only in getEditorPanel, so this line needs that call to have happened
        // first.
        costTf.setText(cost);
        setDirectoryItemSelection(accountCombo, account);
    }

    protected void serializeData() {
        Map<String, String> data = new HashMap<String, String>();
        data.put("cost", costTf.getText());
        // The account is stored as the decimal string of the selected directory id.
        data.put("account", String.valueOf(getIdFromDirectoryCombo(accountCombo)));
        setDataInHash(data);
    }
}
