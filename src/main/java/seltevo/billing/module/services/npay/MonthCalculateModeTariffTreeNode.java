/*
 * Tariff tree node that picks a service and marks it for the monthly charging mode. The only
 * editable value is the service id, stored under sid. serializeData also writes a fixed mode key
 * set to month, which extractData never reads back. The service directory fetched in init supplies
 * both the combo items and the label text, and the two protected suffix methods let a subclass
 * change the wording while keeping the rest.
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

public class MonthCalculateModeTariffTreeNode
	extends DefaultTariffTreeNode
{
	private static Icon icon = ClientUtils.getIcon("services");

	private JLabel view;

	private int sid;

	private BGComboBox serviceCombo;
	private Directory dir;

	@Override
	public void init(int id, int mtree, String type,
			TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
			Map<Integer, List<Element>> nodes) {
		super.init(id, mtree, type, tree, config, parent, nodes);
		dir = getDirManager().getDirectory("services");
	}

	private void initEdit()
	{
		// The combo is built once, on the first editor request; loadData uses serviceCombo without
		// a check, so it relies on getEditorPanel having run.
		if (serviceCombo == null)
		{
			serviceCombo = new BGComboBox(new Vector(dir.getItems()));
		}
	}

	@Override
	protected JPanel getEditorPanel()
	{
		initEdit();

		JPanel edit = new JPanel();

		edit.add(new JLabel("Услуга "));
		edit.add(serviceCombo);
		edit.add(new JLabel(getEditorSuffix()));

		return edit;
	}

	protected String getEditorSuffix() {
		return " помесячное снятие  ";
	}

	@Override
	public Component getView()
	{
		if (view == null)
			view = new JLabel(icon, JLabel.LEFT);

		extractData();

		StringBuffer title = new StringBuffer(100);
		// The title is recomputed from the stored data on each call, not from the combo, so it
		// shows the last serialized state.
		title.append(dir.getValue(sid));
		title.append(getLabelSuffix());

		view.setText(title.toString());
		return view;
	}

	protected String getLabelSuffix() {
		return " помесячный режим снятия";
	}

	private void extractData()
	{
		Map<String, String> data = getDataInHash();
		// An absent sid falls back to 0, and the label then shows whatever the directory returns
		// for id 0.
		sid = Utils.parseInt(data.get("sid"), 0);
	}

	@Override
	protected void loadData()
	{
		extractData();
		setDirectoryItemSelection(serviceCombo, sid);
	}

	@Override
	protected void serializeData()
	{
		Map<String, String> data = new HashMap<String, String>(5);

		data.put("sid", String.valueOf(getIdFromDirectoryCombo(serviceCombo)));
		// This constant is written on every save and is not part of what the editor shows.
		data.put("mode", "month");

		setDataInHash(data);
	}
}
