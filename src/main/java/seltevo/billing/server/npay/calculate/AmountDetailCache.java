/*
 * Merges AmountDetail values with the same identity. The first instance stored becomes the
 * accumulator, and later equal values add their cost and col into it, so that caller's object is
 * changed in place.
 */
package seltevo.billing.server.npay.calculate;

import java.util.Collection;
import java.util.HashMap;

public class AmountDetailCache {
	private HashMap<AmountDetail, AmountDetail> amounts = new HashMap<AmountDetail, AmountDetail>(200);

	public void addAmount(AmountDetail value) {
		AmountDetail am = amounts.get(value);
		if(am == null) {
			am = value;
			amounts.put(am, am);
		} else {
			// Both the stored and incoming cost must be non-null for the addition.
			am.cost = am.cost.add(value.cost);
			am.col += value.col;
		}
	}

	public Collection<AmountDetail> getAmounts() {
		return amounts.values();
	}
}
