/*
 * Tariff-tree node that checks a counter value against a configured range. On a calculate request,
 * or one with no action, it reads the BigDecimal request parameter "account_N", where N is the
 * configured counter number. If the value lies in range, it writes period_amount and month_amount
 * into the request and passes the request to its children. On reset it adds its counter number to
 * the shared response set account_set. Nothing happens once the request is already accepted.
 */
package seltevo.billing.server.npay;

import seltevo.billing.server.tariff.DefaultTariffTreeNode;
import seltevo.billing.server.tariff.TariffRequest;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.seltevo.common.Utils;

/**
 * Проверяет попадание в интервал значения счетчика.
 * 
 * Данные:
 * 
 * <pre>
 * 
 *      account -
 *      from    -
 *      to      -
 * </pre>
 * 
 * Запросы:
 * 
 * calculate
 * 
 * reset
 *          Формирует список счетчиков.
 *              Возвращаемые параметры:
 *                  - account_set
 */
@Deprecated
public class AccountRangeTariffTreeNode extends DefaultTariffTreeNode {
    private static final boolean debug = false;

    private int account; // номер счетчика
    private BigDecimal from; // интервал значений
    private BigDecimal to;

    @Override
    public void init(String data, int deep, int nodeId)
    {
    	super.init(data, deep, nodeId);
        Map<String, String> dataMap = getDataInHash();
        // Missing or unparsable values fall back to 0; a to of 0 later means the range has no
        // upper bound.
        account = Utils.parseInt(dataMap.get("account"), 0);
        from = Utils.parseBigDecimal(dataMap.get("from"), BigDecimal.ZERO);
        to =  Utils.parseBigDecimal(dataMap.get("to"), BigDecimal.ZERO);
    }

    public void processRequest(TariffRequest request)
    {
    	String action = (String)request.getRequestParam("action");
    	if(!request.wasAccepted())
    	{
    		if(action == null || action.equals("calculate"))
    		{
    			BigDecimal accountValue = (BigDecimal)request.getRequestParam("account_"+account);
    			// Both bounds are inclusive. With from 100 and to 0, a value of 250 passes; with
    			// to 200 it fails and the children are skipped.
    			if(accountValue != null && accountValue.compareTo(from) >= 0 
    					&& (to.compareTo(BigDecimal.ZERO) == 0 || accountValue.compareTo(to) <= 0))
    			{
    				// month_amount takes the configured upper bound, so it is 0.0 when the range
    				// is open-ended.
    				request.setRequestParam("period_amount", new Double(accountValue.doubleValue()));
                
    				// добавляем параметры для расчёта ежемесячной платы
                	request.setRequestParam("month_amount", new Double(to.doubleValue()));
                
                    processForChilds(request);
                }
    		}
    		else if(action.equals("reset"))
    		{
    			@SuppressWarnings("unchecked")
				Set<Integer> accountSet = (Set<Integer>)request.getResponseParam("account_set");
    			// The first node to handle reset creates the set, and later nodes add to the same
    			// instance.
    			if(accountSet == null)
    			{
    				accountSet = new HashSet<Integer>();
    				request.setResponseParam("account_set", accountSet);
    			}
    			accountSet.add(account);
    		}
    	}
    }
}
