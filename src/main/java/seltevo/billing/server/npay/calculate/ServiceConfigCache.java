/*
 * Per-contract service config store whose methods are synchronized for shared use. Configs added
 * for one contract are merged into a single map, and empty inputs are ignored.
 */
package seltevo.billing.server.npay.calculate;

import java.util.HashMap;
import java.util.Map;

public class ServiceConfigCache {
	/**
	 * With a load factor of 100, the table grows only once it holds far more entries than buckets.
	 */
	private HashMap<Integer, Map<String, String>> configs = new HashMap<Integer, Map<String, String>>(200, 100);

	public synchronized void addConfig(int cid, Map<String, String> config) {
		if (config.isEmpty()) {
			return;
		}

		Map<String, String> val = configs.get(cid);
		if (val == null) {
			val = new HashMap<String, String>();
			configs.put(cid, val);
		}
		// For keys already present, the later config overwrites the earlier value.
		val.putAll(config);
	}

	public synchronized Map<String, String> getConfigs(int cid) {
		Map<String, String> result = configs.get(cid);
		if (result == null) {
			// A contract with no configs gets a fresh empty map that is not stored, so changes to
			// it are lost; a stored map is returned itself, not a copy.
			result = new HashMap<String, String>();
		}
		return result;
	}
}
