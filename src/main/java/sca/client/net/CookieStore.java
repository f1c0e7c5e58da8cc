/*
 * Holds the cookies servers send, per host, and merges them back for outgoing requests. Cookies
 * whose name is a key of defaultCookies go to one shared map that is sent to every host; all
 * others form a per-host list that each new batch replaces.
 */
package sca.client.net;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CookieStore {
	public static CookieStore instance = null;

	public Map<String, List<HttpCookie>> cookiesByHost;
	public Map<String, HttpCookie> sessionCookies;
	public Map<String, String> defaultCookies;

	public CookieStore() {

		cookiesByHost = new HashMap<String, List<HttpCookie>>();
		sessionCookies = new HashMap<String, HttpCookie>();
		defaultCookies = new HashMap<String, String>();
		// Only these names are checked, as keys, when sorting cookies into the shared session map.
		defaultCookies.put("SMSESSION", "SMSESSION");
		defaultCookies.put("SMAUTHTYPE", "SMAUTHTYPE");
	}

	public static CookieStore getInstance() {
		if (instance == null)
			instance = new CookieStore();
		return instance;
	}

	public final synchronized Collection<HttpCookie> getCookies(String host) {
		// Keyed by cookie name; shared session cookies go in second, so they win over a host
		// cookie with the same name.
		Map<String, HttpCookie> m = new HashMap<String, HttpCookie>();
		if (host != null && cookiesByHost.get(host) != null) {
			for (HttpCookie cc0 : cookiesByHost.get(host)) {
				m.put(cc0.getName(), cc0);

			}

		}
		if (sessionCookies.values() != null) {
			for (HttpCookie cc0 : sessionCookies.values()) {
				m.put(cc0.getName(), cc0);

			}

		}
		return m.isEmpty() ? new ArrayList<HttpCookie>() : m.values();
	}

	public final synchronized void storeCookies(String host,
			List<HttpCookie> cookieList) {
		// An empty batch leaves the host's cookies untouched; a null list throws
		// NullPointerException.
		if (!cookieList.isEmpty()) {
			cookiesByHost.remove(host);
			List<HttpCookie> l = new ArrayList<HttpCookie>();
			for (HttpCookie cc : cookieList) {
				if (defaultCookies.containsKey(cc.getName()))
					sessionCookies.put(cc.getName(), cc);
				else
					l.add(cc);
			}
			cookiesByHost.put(host, l);
		}

	}
}
