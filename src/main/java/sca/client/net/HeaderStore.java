/*
 * Keeps the last response headers per host so that HttpClient replays them on later requests to
 * that host. storeHeader ignores null or empty keys and value lists and replaces any earlier
 * values for the key. getHeaders returns the stored map itself, or null for a host never seen.
 */
package sca.client.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HeaderStore {
	public static HeaderStore instance = null;

	public Map<String, Map<String, List<String>>> headersByHost;

	public HeaderStore() {

		headersByHost = new HashMap<String, Map<String, List<String>>>();

	}

	public static HeaderStore getInstance() {
		if (instance == null)
			instance = new HeaderStore();
		return instance;
	}

	public final synchronized Map<String, List<String>> getHeaders(String host) {

		return headersByHost.get(host);

	}

	public final synchronized void storeHeader(String host, String key,
			List<String> value) {
		if (key != null && !"".equals(key) && value != null && !value.isEmpty()) {

			Map<String, List<String>> m = headersByHost.get(host);
			if (m == null) {
				m = new HashMap<String, List<String>>();
				m.put(key, value);

				headersByHost.put(host, m);

			} else {

				m.remove(key);
				m.put(key, value);
			}
		}

	}

}
