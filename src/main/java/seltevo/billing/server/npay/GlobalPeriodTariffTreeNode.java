package seltevo.billing.server.npay;

import seltevo.billing.server.tariff.PeriodTariffTreeNode;

/**
 * Период, который проверяется и при запросе reset.
 */
@Deprecated
public class GlobalPeriodTariffTreeNode extends PeriodTariffTreeNode
{
	/**
	 * Инитится параметрами.
	 */
	@Override
	public void init(String dataStr, int deep, int nodeID)
	{
		super.init(dataStr, deep, nodeID);
		// Set after super.init so that the period check also applies to reset requests.
		needCheckPeriodOnReset = true;
	}
}
