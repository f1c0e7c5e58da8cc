// Stand-in for the app's backend servers (the app registry, the SCA secure holder and, as later
// issues add them, the other services the jobs call): one small HTTP server on 127.0.0.1 (OkHttp's
// mockwebserver with a Dispatcher). It computes its answers from the requests and keeps their state
// (registered apps, keys, OTP counters, tokens). Not a real server: plain, for runs and tests only.
package backend.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Usage: {@code BackendStandIn backend = BackendStandIn.start();} (a free loopback port; the app's one
 * server setting, app.network.ServerUrls, is pointed at it) ... {@code backend.stop();}.
 * Every host the app names maps to this server with its path kept, so handlers are routed by the
 * end of the path. Error branches: {@link #failNext(String, int)} / {@link #failAlways(String, int)}
 * answer a given HTTP status (401, 403, 500...) for paths containing a text; the registry and SCA
 * parts carry their own switches (forced update, pending action or URL, revoked app...).
 */
public class BackendStandIn extends Dispatcher {

    static {
        host.HostDevice.configureTrustStore();
    }

    /** Answers one request; routed by the end of the request path (query excluded). */
    public interface Handler {
        MockResponse handle(RecordedRequest request) throws Exception;
    }

    public final MockWebServer server = new MockWebServer();
    public final Map<String, Handler> routes = new LinkedHashMap<>();
    public final Map<String, Integer> failOnce = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    public final Map<String, Integer> failSticky = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public final RegistryStandIn registry = new RegistryStandIn(this);
    public final ScaStandIn sca = new ScaStandIn(this);
    public final CoreStandIn core = new CoreStandIn(this);
    public final AuthStandIn auth = new AuthStandIn(this);
    public final EidStandIn eid = new EidStandIn(this);
    public final EidSubmitStandIn eidSubmit = new EidSubmitStandIn(this);
    public final SecureHolderStandIn secureHolder = new SecureHolderStandIn(this);
    public final CampaignStandIn campaigns = new CampaignStandIn(this);

    /** Starts a stand-in on a free port of 127.0.0.1 and points the app's server setting at it. */
    public static BackendStandIn start() throws IOException {
        BackendStandIn backend = new BackendStandIn();
        backend.server.setDispatcher(backend);
        backend.server.start(InetAddress.getByName("127.0.0.1"), 0);
        app.network.ServerUrls.setBaseUrl(backend.baseUrl());
        return backend;
    }

    public String baseUrl() {
        return server.url("/").toString();
    }

    /** Stops the server and restores the production hosts. */
    public void stop() throws IOException {
        app.network.ServerUrls.setBaseUrl(null);
        server.shutdown();
    }

    /** Registers a handler for requests whose path ends with pathEnd. Later areas add theirs. */
    public void route(String pathEnd, Handler handler) {
        routes.put(pathEnd, handler);
    }

    /** The next request whose path contains pathPart is answered with this HTTP status. */
    public void failNext(String pathPart, int httpCode) {
        failOnce.put(pathPart, httpCode);
    }

    /** Every request whose path contains pathPart is answered with this HTTP status until clearFailures(). */
    public void failAlways(String pathPart, int httpCode) {
        failSticky.put(pathPart, httpCode);
    }

    public void clearFailures() {
        failOnce.clear();
        failSticky.clear();
    }

    /** True when a request whose path contains pathPart was served. */
    public boolean called(String pathPart) {
        synchronized (calls) {
            for (String c : calls) {
                if (c.contains(pathPart)) return true;
            }
        }
        return false;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        calls.add(request.getMethod() + " " + path);
        Integer forced = forcedStatus(path);
        if (forced != null) {
            return json(forced, "{\"error\":\"HTTP " + forced + "\"}");
        }
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            if (path.endsWith(e.getKey())) {
                try {
                    return e.getValue().handle(request);
                } catch (Exception ex) {
                    return json(500, "{\"error\":" + Jose.quote(String.valueOf(ex)) + "}");
                }
            }
        }
        return json(404, "{\"error\":\"not found\"}");
    }

    public Integer forcedStatus(String path) {
        synchronized (failOnce) {
            Iterator<Map.Entry<String, Integer>> it = failOnce.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Integer> e = it.next();
                if (path.contains(e.getKey())) {
                    it.remove();
                    return e.getValue();
                }
            }
        }
        synchronized (failSticky) {
            for (Map.Entry<String, Integer> e : failSticky.entrySet()) {
                if (path.contains(e.getKey())) return e.getValue();
            }
        }
        return null;
    }

    public static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=UTF-8").setBody(body);
    }

    public static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain; charset=UTF-8").setBody(body);
    }
}
