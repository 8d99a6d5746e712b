/*
 * Tariff tree node that edits and displays a rule that tops up a chosen module account to a cost,
 * with a charge type code of "0" or "1". Stored node data holds the keys cost, type and account.
 * extractData reads them into fields, getView renders them as a one-line label, loadData copies
 * them into the editor controls and serializeData writes the controls back. The account directory
 * is fetched in init and is used by both the view and the editor.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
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

public class MonthAddModeCostTariffTreeNode
	extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("coin");

	private JLabel view;

	private int account;
	private String cost;
	private String type;
	private String accountTitle;

	private FloatTextField costTf;
	private BGComboBox typeCombo;
	private Directory dir;

	private BGComboBox accountCombo;

	@Override
	public void init(int id, int mtree, String type,
			TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> nodes) {
		super.init(id, mtree, type, tree, config, parent, nodes);
		// The directory is looked up once per node; getView, extractData and initEdit all read
		// dir, so init has to run before any of them.
		dir = getDirManager().getDirectory("module_accounts");
	}

	private void initEdit()
	{
		// The three controls are built lazily and only once, with costTf acting as the flag for
		// all of them. loadData and serializeData use them without checks, so the editor panel
		// must be built first.
		if (costTf == null)
		{
			costTf = new FloatTextField();

			typeCombo = new BGComboBox();
			typeCombo.addItem(new ComboBoxItem("0", "безусловно"));
			typeCombo.addItem(new ComboBoxItem("1", "пропорц. периоду"));

			accountCombo = new BGComboBox(new Vector(dir.getItems()));
		}
	}

	@Override
	protected JPanel getEditorPanel()
	{
		initEdit();

		JPanel edit = new JPanel();

		edit.add(new JLabel("Дополнить "));
		edit.add(accountCombo);
		edit.add(new JLabel(" до "));
		edit.add(costTf);
		edit.add(new JLabel(" "));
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
		title.append("Дополнить ");
		title.append(accountTitle);
		title.append(" до ");
		title.append(cost);
		title.append(" ");

		// Only codes "0" and "1" get a text; any other code leaves the label ending in the
		// trailing space.
		if (type.equals("0"))
			title.append("безусловно");
		else if (type.equals("1"))
			title.append("пропорц. периоду");

		view.setText(title.toString());
		return view;
	}

	private void extractData()
	{
		Map<String, String> data = getDataInHash();
		cost = Utils.maskNull(data.get("cost"));
		type = Utils.maskNull(data.get("type"));
		// An absent account falls back to 0, and that id is then looked up in the directory for
		// its title.
		account = Utils.parseInt(data.get("account"), 0);
		accountTitle = dir.getValue(account);
	}

	@Override
	protected void loadData()
	{
		extractData();
		costTf.setText(cost);
		ClientUtils.setComboBoxSelection(typeCombo, type);
		setDirectoryItemSelection(accountCombo, account);
	}

	@Override
	protected void serializeData()
	{
		// The map holds only these three keys, and the account id is stored as its decimal string.
		Map<String, String> data = new HashMap<String, String>();

		data.put("cost", costTf.getText());
		data.put("type", ClientUtils.getIdFromComboBox(typeCombo));
		data.put("account", String.valueOf(getIdFromDirectoryCombo(accountCombo)));

		setDataInHash(data);
	}
}
