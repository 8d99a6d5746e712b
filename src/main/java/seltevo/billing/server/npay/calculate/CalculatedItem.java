/*
 * Plain mutable holder describing one calculated item. It holds contract, service, module, eid,
 * count, service start, the date1–date2 range, the tariff tree and the suspend periods.
 */
package seltevo.billing.server.npay.calculate;

import seltevo.billing.server.tariff.TariffModuleTree;

import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.model.Period;

public class CalculatedItem {
	public int cid;
	public int sid;
	public int col;
	public int mid;
	public int eid;
	public Calendar serviceStart;
	public Calendar date1;
	public Calendar date2;
	public TariffModuleTree tree;
	public List<Period> suspendPeriods;
}
