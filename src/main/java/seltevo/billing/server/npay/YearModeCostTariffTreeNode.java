/*
 * Returns a fixed configured cost for any request except "reset" and accepts it; a reset request
 * gets no response and is not accepted.
 */
package seltevo.billing.server.npay;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.util.Map;

import ru.seltevo.common.Utils;

@Deprecated
public class YearModeCostTariffTreeNode extends DefaultTariffTreeNode
{
	private double cost;

	@Override
	public void init(String data, int deep, int nodeId)
	{
		super.init(data, deep, nodeId);
		Map<String, String> dataHash = getDataInHash();
		// The second argument is the fallback used for the "cost" entry.
		cost = Utils.parseDouble(dataHash.get("cost"), 0.0d);
	}

	@Override
	public void processRequest(TariffRequest request)
	{
		String action = (String) request.getRequestParam("action");
		if (action != null && action.equals("reset"))
			return;

		request.setResponseParam("cost", cost);
		request.setAccepted();
	}
}
