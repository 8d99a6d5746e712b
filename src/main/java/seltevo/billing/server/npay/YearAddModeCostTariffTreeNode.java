/*
 * Charges a yearly add-on cost, reduced by a contract account value passed in the request. On
 * reset it registers its account number in a set that all nodes handling the request share.
 * Nothing is done once an earlier node has accepted the request.
 */
package seltevo.billing.server.npay;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

@Deprecated
public class YearAddModeCostTariffTreeNode extends DefaultTariffTreeNode
{
	/**
	 * Number appended to "account_" to find the request parameter that holds the value this node
	 * offsets.
	 */
	private int account;
	private double cost;

	@Override
	public void init(String data, int deep, int nodeId)
	{
		super.init(data, deep, nodeId);
		Map<String, String> dataHash = getDataInHash();
		account = Utils.parseInt(dataHash.get("account"));
		cost = Utils.parseDouble(dataHash.get("cost"), 0.0d);
	}

	@Override
	public void processRequest(TariffRequest request)
	{
		String action = (String) request.getRequestParam("action");
		if (request.wasAccepted())
			return;

		if (action == null || action.equals("calculate"))
		{
			BigDecimal accountValue = (BigDecimal) request.getRequestParam("account_" + account);
			if (accountValue != null)
			{
				double cost = this.cost;
				request.setResponseParam("add_cost", cost);
				request.setAccepted();
				// Example: a cost of 1200 with an account value of 500 responds with cost 700, and
				// a value of 1500 gives 0, never a negative cost; add_cost always keeps the full
				// 1200.
				if (accountValue.doubleValue() < cost)
					request.setResponseParam("cost", cost - accountValue.doubleValue());
				else
					request.setResponseParam("cost", 0d);
			}
		}
		else if (action.equals("reset"))
		{
			// The set is created on first use and stored as a response param, so later nodes add
			// to the same set.
			Set<Integer> accountSet = (Set<Integer>) request.getResponseParam("account_set");
			if (accountSet == null)
			{
				accountSet = new HashSet<Integer>();
				request.setResponseParam("account_set", accountSet);
			}
			accountSet.add(account);
		}
	}
}
