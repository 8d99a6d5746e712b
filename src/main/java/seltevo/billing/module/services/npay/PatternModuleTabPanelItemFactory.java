/*
 * Supplies the contract pattern editor with a single tab for this module, which lists services
 * from the server and saves the chosen ones. The tab loads its service tree in init, writes the
 * selection as XML in serialise and restores it in setData by reading the same structure back.
 */
package seltevo.billing.module.services.npay;

import seltevo.billing.module.common.Request;
import seltevo.billing.module.contract.pattern.PatternModuleTabPanel;
import seltevo.billing.module.services.ServiceEditorListPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class PatternModuleTabPanelItemFactory
		implements PatternModuleTabPanel.PatternModuleTabPanelItemFactory
{
	public Collection<PatternModuleTabPanel.PatternModuleTabPanelItem> getPatternModuleTabPanelItems(int moduleId, String moduleTitle)
	{
		// There is exactly one item per module, so the returned collection is immutable and holds
		// a single element.
		return Collections.singleton(new AddServicesItem(moduleId, moduleTitle));
	}

	private class AddServicesItem
			extends PatternModuleTabPanel.PatternModuleTabPanelItem
	{
		private String title = null;

		private ServiceEditorListPanel listPanel;

		private AddServicesItem (int mid, String title)
		{
			super(new GridBagLayout());

			this.listPanel = new ServiceEditorListPanel();

			this.mid = mid;
			// The title is fixed here; the moduleTitle argument is not used.
			setTitle("Абонплаты");

			// The list occupies the cell at 0,0 with weight 1.0 on both axes and BOTH fill, so it
			// takes all of the panel's space.
			add(listPanel, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}

		@Override
		public String getTitle()
		{
			return title;
		}

		public void setTitle(String title)
		{
			this.title = title;
		}

		protected boolean isItemEnabled()
		{
			return true;
		}

		protected void init()
		{
			Request request = new Request();
			request.setModule("contract");
			request.setAction("ModuleServices");
			request.setModuleId(mid);
			request.setAttribute("treeMode", "true");

			Document doc = getDocument(request);
			// On a failed status the list is left as it was, and no error is raised here.
			if (ClientUtils.checkStatus(doc))
			{
				Node treeNode = XMLUtils.getNode(doc, "tree");
				listPanel.buildList(treeNode, "");
			}
		}

		protected void reset()
		{

		}

		/**
		 * Writes npay with attribute mid, then an addServices child holding one item per selected
		 * id; for example, mid 5 with ids 3 and 7 gives two item elements with sid 3 and sid 7.
		 */
		protected void serialise(Element element)
		{
			Document doc = element.getOwnerDocument();
			Element module = doc.createElement("npay");
			element.appendChild(module);

			module.setAttribute("mid", String.valueOf(mid));

			Element addServices = doc.createElement("addServices");
			module.appendChild(addServices);
			for (String sid : listPanel.getSelectedIdList())
			{
				Element item = XMLUtils.createElement(addServices, "item");
				item.setAttribute("sid", sid);
			}
		}

		protected void setData(Element element)
		{
			// The path finds what serialise wrote only when element sits above data/modules; for
			// mid 5 it selects data/modules/npay[@mid=5]/addServices.
			Element addServices = XMLUtils.selectElement(element, "data/modules/npay[@mid=" + mid + "]/addServices");

			List<String> idList = new ArrayList<>();
			// When no saved section exists, an empty id list is passed on to selectByIds.
			if (addServices != null)
			{
				for (Element item : XMLUtils.selectElements(addServices, "item"))
				{
					idList.add(item.getAttribute("sid"));
				}
			}

			listPanel.selectByIds(Utils.toString(idList));
		}
	}
}
