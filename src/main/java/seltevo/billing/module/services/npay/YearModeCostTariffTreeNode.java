/*
 * A tariff-tree node that holds a single cost value, edited in a float text field and shown as
 * "Стоимость: <cost>". getEditorPanel lazily creates the field, and loadData fills it from the
 * node's hash data, so loadData needs getEditorPanel to have run first. serializeData replaces the
 * node data with the field text under the key "cost".
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.tariff.DefaultTariffTreeNode;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

public class YearModeCostTariffTreeNode extends DefaultTariffTreeNode {

    private static Icon icon = ClientUtils.getIcon("coin");
    private JLabel view;

    private String cost;
    private FloatTextField costTf;

    /**
     * Creates the field only once, so repeated editor panels share one field and its text.
     */
    private void initEdit() {
        if (costTf == null) {
            costTf = new FloatTextField();
        }
    }

    protected JPanel getEditorPanel() {
        initEdit();
        JPanel edit = new JPanel();
        edit.add(new JLabel("Стоимость: "));
        edit.add(costTf);

        return edit;
    }

    /**
     * Reuses one label and re-reads the stored cost on every call.
     */
    public Component getView() {
        if (view == null) {
            view = new JLabel(icon, JLabel.LEFT);
        }
        extractData();
        StringBuffer title = new StringBuffer();
        title.append("Стоимость: ");
        // An absent "cost" is read as an empty string, so no price is shown.
        title.append(cost);
        view.setText(title.toString());

        return view;
    }

    private void extractData() {
        Map<String, String> data = getDataInHash();
        cost = Utils.maskNull(data.get("cost"));
    }

    protected void loadData() {
        extractData();
        // costTf exists only after getEditorPanel, so this line depends on that call order.
        costTf.setText(cost);
    }

    protected void serializeData() {
        Map<String, String> data = new HashMap<String, String>(5);
        // The text is stored exactly as it stands in the field, and the new map holds only "cost".
        data.put("cost", costTf.getText());
        setDataInHash(data);
    }
}
