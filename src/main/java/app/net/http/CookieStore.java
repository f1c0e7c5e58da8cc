/*
 * Keeps cookies for HttpUploader. setCookies stores a reply's cookies under its URL, except names
 * listed in keepNames, which go into one session map shared across all URLs. getCookies merges
 * both maps, keyed by cookie name, so a session cookie overrides a per-URL cookie with the same
 * name. Access goes through a lazily created shared instance whose two access methods synchronize.
 */
package app.net.http;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CookieStore {

    public static CookieStore instance;

    public Map<String, List<HttpCookie>> persistentCookies = new HashMap<String, List<HttpCookie>>();
    public Map<String, HttpCookie> sessionCookies = new HashMap<String, HttpCookie>();
    public Map<String, String> keepNames = new HashMap<String, String>();

    public static CookieStore getInstance() {
        if (instance == null)
            instance = new CookieStore();
        return instance;
    }

    public CookieStore() {
        // JSESSIONID is the only name kept as a session cookie unless keepNames is changed.
        keepNames.put("JSESSIONID", "JSESSIONID");
    }

    synchronized public Collection<HttpCookie> getCookies(String url) {
        Map<String, HttpCookie> cookies = new HashMap<String, HttpCookie>();
        if (url != null && persistentCookies.get(url) != null) {
            List<HttpCookie> cookList = persistentCookies.get(url);
            for (HttpCookie cookie : cookList)
                cookies.put(cookie.getName(), cookie);
        }
        if (sessionCookies.values() != null)
            for (HttpCookie cookie : sessionCookies.values())
                cookies.put(cookie.getName(), cookie);
        // Example: with a=1 and JSESSIONID=x stored for the URL and JSESSIONID=y as a session
        // cookie, the result holds a=1 and JSESSIONID=y. The result is a live view of a map local
        // to this call.
        return cookies.isEmpty() ? new ArrayList<HttpCookie>() : cookies.values();
    }

    synchronized public void setCookies(String url, List<HttpCookie> persistentList) {
        if (persistentList != null && !persistentList.isEmpty()) {
            // A non-empty list replaces the URL's whole stored list. A null or empty list changes
            // nothing.
            persistentCookies.remove(url);
            List<HttpCookie> persist = new ArrayList<HttpCookie>();
            for (HttpCookie c : persistentList)
                if (keepNames.containsKey(c.getName()))
                    sessionCookies.put(c.getName(), c);
                else persist.add(c);
            persistentCookies.put(url, persist);
        }
    }

}
