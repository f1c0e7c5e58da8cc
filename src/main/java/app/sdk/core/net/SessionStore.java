/*
 * Holds cookies per base URL plus session cookies shared by every URL, for HttpClient to send and
 * refresh. A cookie whose name is in sessionNames, only JSESSIONID as built, goes to the shared
 * map; others go to the list of the URL it came from.
 */
package app.sdk.core.net;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SessionStore {

	public static SessionStore instance;

	public Map<String, List<HttpCookie>> cookiesByDomain;
	public Map<String, HttpCookie> sessionCookies;
	public Map<String, String> sessionNames;

	public SessionStore() {
		cookiesByDomain = new HashMap<String, List<HttpCookie>>();
		sessionCookies = new HashMap<String, HttpCookie>();
		sessionNames = new HashMap<String, String>();
		sessionNames.put("JSESSIONID", "JSESSIONID");
	}

	public static SessionStore getInstance() {
		if (instance == null) {
			instance = new SessionStore();
		}
		return instance;
	}

	/**
	 * Cookies are merged by name, URL cookies first and session cookies after, so a session cookie
	 * wins a name clash; the result is never null.
	 */
	public final synchronized Collection<HttpCookie> getCookies(String url) {
		Map<String, HttpCookie> cook = new HashMap<String, HttpCookie>();
		if (url != null) {
			if (cookiesByDomain.get(url) != null) {
				for (HttpCookie cookie : cookiesByDomain.get(url)) {
					cook.put(cookie.getName(), cookie);
				}
			}
		}
		if (sessionCookies.values() != null) {
			for (HttpCookie cookie: sessionCookies.values()) {
				cook.put(cookie.getName(), cookie);
			}
		}
		if (cook.isEmpty()) {
			return new ArrayList<HttpCookie>();
		}
		return cook.values();
	}

	public final synchronized void setCookies(String url, List<HttpCookie> cookies) {
		if (!cookies.isEmpty()) {
			List<HttpCookie> previous = cookiesByDomain.remove(url);
			// Iterate through all cookies
			List<HttpCookie> callCookies = new ArrayList<HttpCookie>();
			if (previous != null) {
				callCookies.addAll(previous);
			}
			// A cookie equal under HttpCookie.equals, with the same name, domain and path, is
			// removed and added again, so the newer one replaces it at the end of the list.
			for (HttpCookie cookie : cookies) {
				if (sessionNames.containsKey(cookie.getName())) {
					sessionCookies.put(cookie.getName(), cookie);
				} else {
					callCookies.remove(cookie);
					callCookies.add(cookie);
				}
			}
			cookiesByDomain.put(url, callCookies);
		}
	}

}
