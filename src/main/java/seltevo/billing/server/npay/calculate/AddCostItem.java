/*
 * Extra cost sum for one contract and service. getKey joins the two ids, so cid 5 and sid 7 give
 * "5_7".
 */
package seltevo.billing.server.npay.calculate;

import java.math.BigDecimal;

public class AddCostItem {
	public int cid;
	public int sid;
	public BigDecimal summa;

	public AddCostItem(int cid, int sid, BigDecimal summa) {
		this.cid = cid;
		this.sid = sid;
		this.summa = summa;
	}

	public String getKey() {
		StringBuilder result = new StringBuilder(10);
		result.append(cid);
		result.append("_");
		result.append(sid);
		return result.toString();
	}
}
