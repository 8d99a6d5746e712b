/*
 * Computes a periodic charge for a tariff tree node from a fixed cost and a mode number, both read
 * at init, where the mode picks how the cost is scaled to the billed period. Requests with action
 * "reset" return before being accepted; every other request is accepted and gets a "cost"
 * response.
 */
package seltevo.billing.server.npay;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.util.Map;

import ru.seltevo.common.Utils;

@Deprecated
public class MonthModeCostTariffTreeNode extends DefaultTariffTreeNode
{
	private double cost;
	/**
	 * Mode 0 charges the flat cost, 1 scales it by days, 2 scales it by amounts, and 3 takes the
	 * larger of 1 and 2; any other value leaves the cost at zero.
	 */
	private int type;

	@Override
	public void init(String data, int deep, int nodeId)
	{
		super.init(data, deep, nodeId);
		Map<String, String> dataHash = getDataInHash();
		cost = Utils.parseDouble(dataHash.get("cost"), 0.0d);
		type = Utils.parseInt(dataHash.get("type"), 0);
	}

	@Override
	public void processRequest(TariffRequest request)
	{
		String action = (String) request.getRequestParam("action");
		if (action != null && action.equals("reset"))
			return;

		request.setAccepted();

		Integer monthDays = (Integer) request.getRequestParam("month_days");
		Integer periodDays = (Integer) request.getRequestParam("period_days");
		Double monthAmount = (Double) request.getRequestParam("month_amount");
		Double periodAmount = (Double) request.getRequestParam("period_amount");

		Double cost = 0d;
		switch (type)
		{
			case 0:
				cost = this.cost;
				break;
			case 1:
				// Example: a cost of 300 for 10 of 30 days gives 300 * 10 / 30 = 100.
				cost = this.cost * (periodDays / (double) monthDays);
				break;
			case 2:
				// A zero month_amount (a range without an upper limit) leaves the cost at zero.
				if (monthAmount != null && periodAmount != null && monthAmount != 0)
					cost = this.cost * (periodAmount / monthAmount);
				break;
			case 3:
				cost = this.cost * (periodDays / (double) monthDays);
				if (monthAmount != null && periodAmount != null && monthAmount != 0)
				{
					double costPropAmount = this.cost * (periodAmount / monthAmount);
					// Example: with the 100 above and amounts of 60 out of 100, the amount share
					// gives 180, which exceeds 100, so 180 is charged.
					if (costPropAmount > cost)
						cost = costPropAmount;
				}
				break;
		}
		request.setResponseParam("cost", cost);
		request.setAccepted();
	}
}
