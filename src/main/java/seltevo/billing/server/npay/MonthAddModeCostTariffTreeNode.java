/*
 * Deprecated tariff node that charges one configured monthly cost against one account. With type 1
 * the cost is prorated by period days, and a reset action adds the account to a shared set. Its
 * parameters are read from the node data in init. processRequest acts only while no earlier node
 * has accepted the request.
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
public class MonthAddModeCostTariffTreeNode extends DefaultTariffTreeNode
{
	/**
	 * Number of the account whose balance arrives as request parameter account_<n>.
	 */
	private int account;
	private double cost;
	private int type;

	/**
	 * Инициализация узла: чтение параметров account, cost, type.
	 */
	@Override
	public void init(String data, int deep, int nodeId) 
	{
		super.init(data, deep, nodeId);
		
		Map<String, String> dataHash = getDataInHash();
		
		account = Utils.parseInt(dataHash.get("account"));		
		cost = Utils.parseDouble(dataHash.get("cost"), 0);
		type = Utils.parseInt(dataHash.get("type"));
	}

	/**
	 * Метод обработки запроса
	 */
	public void processRequest(TariffRequest request) 
	{		
		String action = (String) request.getRequestParam("action");
				
		if(!request.wasAccepted()) {
			// A null action counts as calculate; any action other than calculate or reset does
			// nothing.
			if(action != null && !action.equals("calculate")){
				// reset
				if(action.equals("reset")){
					// обнуления тарифа во всех счетах
					@SuppressWarnings({ "unchecked", "rawtypes" })
					Set<Integer> accountSet = (Set)request.getResponseParam("account_set");
					// The set lives in the response, so every reset node in the tree adds its
					// account to the same collection.
					if(accountSet == null){
						accountSet = new HashSet<Integer>();
						// добавляем коллекцию номеров счетов для ресета во всех периодах
						request.setResponseParam("account_set", accountSet);
					}
										
					// добавляем счет котоый надо обнулить
					accountSet.add(account);
				}
				
			} else {			
				BigDecimal accountValue = (BigDecimal) request.getRequestParam("account_"+account);
				Integer monthDays = (Integer) request.getRequestParam("month_days");
				// количество дней периода
				Integer periodDays = (Integer) request.getRequestParam("period_days");
				
				if(accountValue != null) {
					// смотрим тип
					double cost = this.cost;
					
					// при type == 1 стоимость пропорциональна дням периода
					
					if(type == 1 && monthDays !=null && periodDays != null){
						// The cast avoids integer division; for example, cost 300 with a 30-day
						// month and a 10-day period gives 300 * (10/30.0) = 100.
						cost = this.cost*(periodDays/(double)monthDays);
					}
					
					request.setResponseParam("add_cost", cost);
					request.setAccepted();
					
					// задолженность
					if( accountValue.doubleValue() < cost) {
						request.setResponseParam("cost", cost-accountValue.doubleValue());
					} else {
						request.setResponseParam("cost", 0d);
					}
				}
			}
		}
	}
}
