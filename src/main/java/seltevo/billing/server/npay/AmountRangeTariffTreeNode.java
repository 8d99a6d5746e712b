/*
 * Tariff-tree node that checks a service amount against a configured range. It follows the same
 * pattern as the counter range node but works on long values from request parameter "amount_N". On
 * calculate, an in-range value is copied to period_amount and the upper bound to month_amount,
 * then the children run. On reset the node adds its service number to the shared response set
 * amount_set.
 */
package seltevo.billing.server.npay;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * Проверяет попадание в интервал услуги тарифа.
 * 
 * Данные:
 * 
 * <pre>
 * 
 *    amount -
 *      type -
 *      from -
 *        to -
 * </pre>
 * 
 * Запросы: 
 * 
 * calculate 
 * 
 * reset 
 * 				Формирует список услуг. 
 * 				Возвращаемые параметры: 
 * 					- amount_set
 */
@Deprecated
public class AmountRangeTariffTreeNode extends DefaultTariffTreeNode {
	private static final boolean debug = false;

	private int amount; // номер услуги
	private long from; // интервал значений
	private long to;

	@Override
	public void init(String data, int deep, int nodeId) {
		super.init(data, deep, nodeId);
		Map<String, String> dataMap = getDataInHash();
		amount = Utils.parseInt(dataMap.get("amount"), 0);
		int type = Utils.parseInt(dataMap.get("type"), 0);
		// The bounds go through getServiceAmount with the configured type, so the request values
		// are compared against the converted figures. The to == 0 test applies to the converted
		// value.
		this.from = getServiceAmount(type, Utils.parseInt(dataMap.get("from"), 0));
		this.to = getServiceAmount(type, Utils.parseInt(dataMap.get("to"), 0));
	}

	public void processRequest(TariffRequest request) {
		String action = (String) request.getRequestParam("action");
		if (!request.wasAccepted()) {
			if (action == null || action.equals("calculate")) {
				// The request value must be a Long, or this cast throws.
				Long amountValue = (Long) request.getRequestParam("amount_" + amount);
				// Both bounds are inclusive. With from 10 and to 50, an amount of 50 passes and 51
				// fails; a to of 0 accepts any amount from 10 up.
				if (amountValue != null && amountValue >= from && (to == 0 || amountValue <= to)) {
					request.setRequestParam("period_amount", new Double(amountValue));

					// добавляем параметры для расчёта ежемесячной платы
					request.setRequestParam("month_amount", new Double(to));

					processForChilds(request);
				}
			} else if (action.equals("reset")) {
				@SuppressWarnings("unchecked")
				Set<Integer> amountSet = (Set<Integer>) request.getResponseParam("amount_set");
				// The first node to handle reset creates the set, and later nodes add to the same
				// instance.
				if (amountSet == null) {
					amountSet = new HashSet<Integer>();
					request.setResponseParam("amount_set", amountSet);
				}
				amountSet.add(amount);
			}
		}
	}
}
