/*
 * Tariff tree node holding a cost and a charge type code from "0" to "4", edited through a number
 * field and a combo and shown as a label with a coin icon. Stored data uses the keys cost and
 * type: extractData reads them, getView formats them, loadData fills the editor and serializeData
 * writes the editor back. Unlike the account top-up node, it needs no directory, so init is not
 * overridden.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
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

public class MonthModeCostTariffTreeNode
	extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("coin");

	private JLabel view;

	private String cost;
	private String type;

	private FloatTextField costTf;
	private BGComboBox<ComboBoxItem> typeCombo;

	private void initEdit()
	{
		// All controls are created together the first time the editor is requested; loadData and
		// serializeData depend on them, so the panel has to exist before either runs.
		if (costTf == null)
		{
			costTf = new FloatTextField();

			typeCombo = new BGComboBox<ComboBoxItem>();
			// These ids must match the codes tested in getView, so a new type needs an entry in
			// both places.
			typeCombo.addItem(new ComboBoxItem("0", "безусловно"));
			typeCombo.addItem(new ComboBoxItem("1", "пропорц. периоду"));
			typeCombo.addItem(new ComboBoxItem("2", "пропорц. объему"));
			typeCombo.addItem(new ComboBoxItem("3", "как выгоднее"));
			typeCombo.addItem(new ComboBoxItem("4", "пропорц. тарифу"));
		}
	}

	@Override
	protected JPanel getEditorPanel()
	{
		initEdit();

		JPanel edit = new JPanel();

		edit.add(new JLabel("Цена "));
		edit.add(costTf);
		edit.add(new JLabel(" начислять "));
		edit.add(typeCombo);

		return edit;
	}

	@Override
	public Component getView()
	{
		if (view == null)
			view = new JLabel(icon, JLabel.LEFT);

		extractData();

		StringBuffer title = new StringBuffer();
		title.append(cost);
		title.append(" ");

		// For example, cost "150" with type "3" gives "150 как выгоднее"; an unknown code leaves
		// just the cost and a space.
		if (type.equals("0"))
			title.append("безусловно");
		else if (type.equals("1"))
			title.append("пропорц. периоду");
		else if (type.equals("2"))
			title.append("пропорц. объему");
		else if (type.equals("3"))
			title.append("как выгоднее");
		else if (type.equals("4"))
			title.append("пропорц. тарифу");

		view.setText(title.toString());
		return view;
	}

	private void extractData()
	{
		Map<String, String> data = getDataInHash();
		cost = Utils.maskNull(data.get("cost"));
		type = Utils.maskNull(data.get("type"));
	}

	@Override
	protected void loadData()
	{
		extractData();
		costTf.setText(cost);
		ClientUtils.setComboBoxSelection(typeCombo, type);
	}

	@Override
	protected void serializeData()
	{
		Map<String, String> data = new HashMap<String, String>();

		data.put("cost", costTf.getText());
		data.put("type", ClientUtils.getIdFromComboBox(typeCombo));

		setDataInHash(data);
	}
}
