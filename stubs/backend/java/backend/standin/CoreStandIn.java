// Stand-in for the login and home servers of the core area, part of the backend stand-in (see
// BackendStandIn): the username/password login (v4 xmobileauthjwt: a JWE from the registered app,
// sub "login", data {userid, password}), the home list of requests (native v5 list-transaction with
// the Bearer access token), the info messages file and the landing card. Users, requests and messages
// are kept here; plain, for tests only. Use: new CoreStandIn(backend) after BackendStandIn.start().
package backend.standin;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class CoreStandIn {

    public static final String LOGIN = "/jod-securelogin-schema/v4/xmobileauthjwt";
    public static final String LIST = "/jod-securelogin-schema/native/v5/list-transaction";
    public static final String MESSAGES = "/poste-apps/messaggi-app-spid.json";
    public static final String CARD = "/sites/Satellite";

    public final BackendStandIn backend;
    /** username -> password */
    public final Map<String, String> users = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public final Set<String> disabled = Collections.synchronizedSet(new LinkedHashSet<String>());
    public final Set<String> mustChangePassword = Collections.synchronizedSet(new LinkedHashSet<String>());
    public final Map<String, Integer> wrongAttempts = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    /** Requests shown in the home list (pending) and the past ones (history). */
    public final List<JSONObject> pending = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> history = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
    /** Bearer token the list call accepts (the token the PIN login hands to the app). */
    public volatile String accessToken = "access-token";
    public volatile String lastLoginUser;

    public CoreStandIn(BackendStandIn backend) {
        this.backend = backend;
        users.put("mario.rossi", "Password1");
        backend.route(LOGIN, this::login);
        backend.route(LIST, this::listTransaction);
        backend.route(MESSAGES, r -> BackendStandIn.json(200, messagesJson()));
        backend.route(CARD, r -> BackendStandIn.json(404, "{}"));
    }

    public MockResponse login(RecordedRequest request) throws Exception {
        String auth = request.getHeader("Authorization");
        String compact = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        RegistryStandIn.App app = compact == null ? null : backend.registry.appForToken(compact);
        Jose.Token token = app == null ? null : Jose.decrypt(compact, app.serverKey.getPrivate());
        if (token == null || !"login".equals(token.claims.getAsString("sub"))
                || !backend.registry.checkOtp(app, token.otpSpecs())) {
            return new MockResponse().setResponseCode(401);
        }
        JSONObject data = token.data();
        String user = data.getAsString("userid");
        String password = data.getAsString("password");
        if (user == null || !users.containsKey(user)) {
            return new MockResponse().setResponseCode(401).setHeader("X-PI", "1");
        }
        if (disabled.contains(user)) {
            return new MockResponse().setResponseCode(401).setHeader("X-ERR-CODE", "USER_DISABLED");
        }
        if (!users.get(user).equals(password)) {
            int attempts = wrongAttempts.containsKey(user) ? wrongAttempts.get(user) + 1 : 1;
            wrongAttempts.put(user, attempts);
            return new MockResponse().setResponseCode(401).setHeader("X-PI", attempts >= 3 ? "3" : "1");
        }
        if (mustChangePassword.contains(user)) {
            return new MockResponse().setResponseCode(401).setHeader("X-ERR-CODE", "CHANGE_PASSWORD_REQUIRED");
        }
        wrongAttempts.remove(user);
        lastLoginUser = user;
        return new MockResponse().setResponseCode(200)
                .setHeader("X-PI", user)
                .setHeader("X-PID", "PID-" + user)
                .addHeader("Set-Cookie", "JODSESSIONPI=" + UUID.randomUUID() + "; Path=/");
    }

    public MockResponse listTransaction(RecordedRequest request) {
        if (!("Bearer " + accessToken).equals(request.getHeader("Authorization"))) {
            return RegistryStandIn.unauthorized();
        }
        JSONObject transactions = new JSONObject();
        transactions.put("history", items(history));
        transactions.put("pending", items(pending));
        transactions.put("parentalControl", new JSONArray());
        JSONObject reply = new JSONObject();
        reply.put("status", "v4_success");
        reply.put("transaction", transactions);
        return BackendStandIn.json(200, reply.toJSONString());
    }

    /** A pending sign-in request for the home list (its data as the app's Transaction JSON). */
    public JSONObject addPending(String service) {
        JSONObject description = new JSONObject();
        description.put("service", service);
        description.put("title", "Richiesta di accesso");
        description.put("accesstype", "spid");
        description.put("level", "2");
        description.put("time", System.currentTimeMillis());
        JSONObject transaction = new JSONObject();
        transaction.put("jti", UUID.randomUUID().toString());
        transaction.put("clusterID", "1");
        transaction.put("type", "login");
        transaction.put("transaction-description", description);
        pending.add(transaction);
        return transaction;
    }

    public void addHistory(String service, String status) {
        JSONObject transaction = addPending(service);
        pending.remove(transaction);
        transaction.put("status", status);
        history.add(transaction);
    }

    static JSONArray items(List<JSONObject> list) {
        JSONArray out = new JSONArray();
        synchronized (list) {
            for (JSONObject t : list) {
                JSONObject item = new JSONObject();
                item.put("tid", t.getAsString("jti"));
                item.put("appdata", t.toJSONString());
                item.put("status", t.containsKey("status") ? t.getAsString("status") : "pending");
                item.put("datetime", System.currentTimeMillis());
                item.put("type", t.getAsString("type"));
                out.add(item);
            }
        }
        return out;
    }

    /** An info message with one page, valid for a day. */
    public JSONObject addMessage(String title) {
        JSONObject page = new JSONObject();
        page.put("page_id", 1);
        page.put("page_subtitle", title);
        page.put("page_content", "Contenuto del messaggio");
        JSONArray pages = new JSONArray();
        pages.add(page);
        JSONObject m = new JSONObject();
        m.put("uid", UUID.randomUUID().toString());
        m.put("type", 1);
        m.put("title", title);
        m.put("short_content", "Messaggio informativo");
        m.put("to_ts", System.currentTimeMillis() / 1000 + 86400);
        m.put("pages", pages);
        messages.add(m);
        return m;
    }

    String messagesJson() {
        JSONArray list = new JSONArray();
        synchronized (messages) {
            list.addAll(messages);
        }
        JSONObject reply = new JSONObject();
        reply.put("messages", list);
        return reply.toJSONString();
    }
}
