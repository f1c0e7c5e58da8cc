/*
 * Keeps OkHttp cookies in memory, grouped by scheme and host, so each request gets back the
 * unexpired cookies that earlier responses from that host set. saveFromResponse and loadForRequest
 * reduce the URL to the same scheme-plus-host key, so neither port nor path separates cookies. A
 * JSESSIONID cookie whose value is LOGGEDOFF wipes the whole store, and findCookieByName searches
 * every host. All methods lock on the jar, so OkHttp threads and app callers share one consistent
 * map.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Implementazione semplice in memoria di CookieJar (OkHttp).
 * Conserva i cookie associandoli alla pura "base URL" (schema + host).
 * Fornisce metodi di utilità per ricercare un cookie per nome o cancellare tutti i cookie.
 */
public class InMemoryCookieJar implements CookieJar {

    public static final String TAG = SharedCookieJar.class.getSimpleName();

    /**
     * The outer key is the scheme-plus-host URL built in both OkHttp callbacks. The inner key is
     * the cookie name, so a later cookie with the same name replaces the earlier one for that
     * host.
     */
    public final Map<HttpUrl, Map<String, Cookie>> cookies = new HashMap<>();


    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(url.scheme());
        builder.host(url.host());
        HttpUrl u = builder.build();

        if (cookies != null) {
            Map<String, Cookie> cookieMap = this.cookies.get(u);

            if (cookieMap == null) {
                cookieMap = new HashMap<>();
            }

            for (Cookie cookie : cookies) {
                cookieMap.put(cookie.name(), cookie);
                String logLine = "COOKIE NAME: " + cookie.name() + " - VALORE : " + cookie;
            }

            this.cookies.put(u, cookieMap);
        }

        String urlLine = ">>>COOKIE url: " + u;
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                String saveLine = ">>>COOKIE save: " + cookie.toString();
                // Un JSESSIONID "LOGGEDOFF" azzera tutti i cookie
                if (cookie.name().equals("JSESSIONID") && cookie.value().equals("LOGGEDOFF")){
                    // This runs after the new cookies were stored. The clear therefore also
                    // removes the LOGGEDOFF cookie itself and every other host's cookies, and the
                    // break ends the scan since nothing is left.
                    clearCookies();
                    break;
                }
            }
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme(url.scheme());
        builder.host(url.host());
        HttpUrl u = builder.build();

        String urlLine = ">>>COOKIE url: " + u;

        Map<String, Cookie> map = cookies.get(u);
        List<Cookie> list = new ArrayList<Cookie>();

        if (map != null) {
            String loadedLine = ">>>COOKIE LOADED: " + map.values();
            long now = System.currentTimeMillis();
            for (Cookie c : map.values()) {
                // Expired cookies are skipped but stay in the map. A host with no entry yields an
                // empty list, never null.
                if (c.expiresAt() > now) {
                    list.add(c);
                }
            }
        }

        return list;
    }

    public synchronized void clearCookies() {
        cookies.clear();
    }

    public synchronized Cookie findCookieByName(String str) {
        Cookie cookie = null;

        if (this.cookies != null && !this.cookies.isEmpty()) {
            Iterator<HttpUrl> keys = this.cookies.keySet().iterator();
            while (keys.hasNext()) {
                try {
                    Map<String, Cookie> cm = this.cookies.get(keys.next());

                    if (cm != null) {
                        Iterator<Cookie> values = cm.values().iterator();
                        while (values.hasNext()) {
                            try {
                                Cookie ck = values.next();
                                String logLine = "COOKIE NAME: " + ck.name() + " - VALORE : " + ck;

                                // When several hosts hold this name, the one visited last in
                                // HashMap order wins. A null name throws here; the exception is
                                // printed and the result stays null.
                                if (str.equals(ck.name())) {
                                    cookie = ck;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return cookie;
    }
}
