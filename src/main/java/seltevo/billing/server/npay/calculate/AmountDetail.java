/*
 * Accumulator identified by cid, sid, mid, eid and tree; col and cost are mutable totals left out
 * of hashCode and equals. Two details with the same identity are therefore equal whatever their
 * totals.
 */
package seltevo.billing.server.npay.calculate;

import java.math.BigDecimal;

public class AmountDetail {
	public final int cid;
	public final int sid;
	public final int mid;
	public final int eid;
	public final int tree;
	public int col;
	public BigDecimal cost;
	
	public AmountDetail(int cid, int sid, int mid, int eid, int tree) {
		this.cid = cid;
		this.sid = sid;
		this.mid = mid;
		this.eid = eid;
		this.tree = tree;
	}
	
	@Override
	public int hashCode() {
		return 31 * (31 * (31 * (31 * (31 + cid) + sid) + mid) + eid) + tree;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null) {
			return false;
		}
		AmountDetail other = (AmountDetail) obj;
		return cid == other.cid && sid == other.sid && mid == other.mid && eid == other.eid && tree == other.tree;
	}

	/**
	 * Leaves out tree, so details that differ only in tree are unequal yet share a key; 1, 2, 3, 4
	 * gives "1_2_3_4".
	 */
	public String getKey() {
		StringBuffer key = new StringBuffer(6);
		key.append(cid);
		key.append("_");
		key.append(sid);
		key.append("_");
		key.append(mid);
		key.append("_");
		key.append(eid);
		return key.toString();
	}
}
