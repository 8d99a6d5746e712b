package seltevo.billing.server.npay;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * Задаёт стоимость и тип стоимости.
 *
 * Данные:
 *
 * <pre>
 *
 *		cost -
 *		type -
 * </pre>
 *
 * Запросы:
 *
 * calculate - принимает запрос и возвращает cost и cost_type
 *
 * reset - не обрабатывается
 */
@Deprecated
public class DayModeCostTariffTreeNode extends DefaultTariffTreeNode
{
	private double cost; // стоимость
	private int type; // тип стоимости

	/**
	 * Инитится параметрами.
	 */
	@Override
	public void init(String data, int deep, int nodeID)
	{
		super.init(data, deep, nodeID);
		Map<String, String> dataHash = getDataInHash();
		// Absent keys give a cost of 0.0 and type 0.
		cost = Utils.parseDouble(dataHash.get("cost"), 0.0);
		type = Utils.parseInt(dataHash.get("type"), 0);
	}

	public void processRequest(TariffRequest request)
	{
		String action = (String) request.getRequestParam("action");

		if(action != null && action.equals("reset"))
		{
			return;
		}
		else
		{
			// Any action other than reset, null included, accepts the request. Nodes that check
			// wasAccepted then stop.
			request.setAccepted();

			request.setResponseParam("cost", new Double(cost));
			request.setResponseParam("cost_type", new Integer(type));
		}
	}

}
