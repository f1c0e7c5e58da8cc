// Stand-in for the login and home servers of the core area, part of the backend stand-in (see
// BackendStandIn): the v4 xmobileauthjwt login (a JWE from the registered app, sub "login") at its
// levels: username/password (authLevel 0, session cookie), the SMS OTP of the activation (level 3
// sends the OTP to the user's phone, which is the "SMS" kept in sms; level 2 checks it and hands a
// register token in X-RESULT) and the password change (form POST, level 5); the home list of
// requests (native v5 list-transaction with the Bearer access token: the user's requests, pending
// or past by the state the authorization part keeps as they are approved or denied), the info
// messages file (poste-apps JSON), the landing card with its image and the in-app web pages.
// Users, sessions, requests and messages are kept here; plain, for tests only. BackendStandIn
// constructs it (backend.core).
package backend.standin;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.net.URLDecoder;
import java.util.Base64;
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
    public static final String CARD_IMAGE = "/card/image.png";
    /** The in-app web pages (WebViewAct), by the end of their path. */
    public static final String[] PAGES = {"/index.shtml", "/faq-app-id.html", "/recuperocredenziali.shtml", "/"};

    public final BackendStandIn backend;
    /** username -> password */
    public final Map<String, String> users = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public final Set<String> disabled = Collections.synchronizedSet(new LinkedHashSet<String>());
    public final Set<String> mustChangePassword = Collections.synchronizedSet(new LinkedHashSet<String>());
    public final Map<String, Integer> wrongAttempts = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    /** username -> mobile phone number the OTP goes to */
    public final Map<String, String> phones = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** The "SMS": username -> the last OTP sent to the user's phone (a test reads it here). */
    public final Map<String, String> sms = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Session cookie JODSESSIONPI -> username, after a password login. */
    public final Map<String, String> sessions = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** The landing card served by sites/Satellite (null: none, the app shows its own). */
    public volatile JSONObject card;
    /** The user's requests in the home list (pending or past by their state), the minors' among them. */
    public final List<AuthStandIn.Request> requests = Collections.synchronizedList(new ArrayList<AuthStandIn.Request>());
    public final Set<AuthStandIn.Request> parental = Collections.synchronizedSet(new LinkedHashSet<AuthStandIn.Request>());
    public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
    public volatile String lastLoginUser;

    public CoreStandIn(BackendStandIn backend) {
        this.backend = backend;
        users.put("mario.rossi", "Password1");
        phones.put("mario.rossi", "+393331234567");
        backend.route(LOGIN, this::login);
        backend.route(LIST, this::listTransaction);
        backend.route(MESSAGES, r -> BackendStandIn.json(200, messagesJson()));
        backend.route(CARD, r -> card == null ? BackendStandIn.json(404, "{}") : BackendStandIn.json(200, cardJson()));
        backend.route(CARD_IMAGE, r -> new MockResponse().setHeader("Content-Type", "image/png").setBody(new okio.Buffer().write(PNG)));
        for (String page : PAGES) {
            backend.route(page, this::page);
        }
    }

    /** The card the landing screen shows: valid now, one image for every density, a call to action. */
    public JSONObject addCard(String title, String ctaUrl) {
        JSONObject c = new JSONObject();
        c.put("titolo", title);
        c.put("descrizione", "Scopri le novità dell'app");
        c.put("CTALabel", "Scopri");
        c.put("CTALink", ctaUrl);
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ITALY);
        c.put("dataInizioValidita", day.format(new java.util.Date(System.currentTimeMillis() - 86400000L)));
        c.put("dataFineValidita", day.format(new java.util.Date(System.currentTimeMillis() + 86400000L)));
        for (int i = 1; i <= 5; i++) {
            c.put("imageURL" + i + "Android", backend.baseUrl() + CARD_IMAGE.substring(1) + "?d=" + i);
        }
        card = c;
        return c;
    }

    String cardJson() {
        JSONObject reply = new JSONObject();
        reply.put("CARD", card);
        return reply.toJSONString();
    }

    /** A small page for each in-app web page, titled after its path. */
    public MockResponse page(RecordedRequest request) {
        String path = request.getPath();
        return new MockResponse().setHeader("Content-Type", "text/html; charset=UTF-8")
                .setBody("<html><head><title>" + path + "</title></head><body><h1>" + path + "</h1></body></html>");
    }

    /** A 2x1 PNG (one blue, one white pixel), the card's image. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAAD0lEQVR4nGNgiN/w//9/AAqcBA2ZypO3AAAAAElFTkSuQmCC");

    public MockResponse login(RecordedRequest request) throws Exception {
        String auth = request.getHeader("Authorization");
        String compact = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        if ("POST".equals(request.getMethod())) {
            compact = formField(request.getBody().readUtf8(), "JwtParameter");
        }
        RegistryStandIn.App app = compact == null ? null : backend.registry.appForToken(compact);
        Jose.Token token = app == null ? null : Jose.decrypt(compact, app.serverKey.getPrivate());
        if (token == null || !"login".equals(token.claims.getAsString("sub"))
                || !backend.registry.checkOtp(app, token.otpSpecs())) {
            return new MockResponse().setResponseCode(401);
        }
        JSONObject data = token.data();
        String level = data.getAsString("authLevel");
        if ("3".equals(level)) return sendOtp(request);
        if ("2".equals(level)) return checkOtp(request, app, data);
        if ("5".equals(level)) return changePassword(data);
        if ("6".equals(level)) return checkDeactivationOtp(request, app, data);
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
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return new MockResponse().setResponseCode(200)
                .setHeader("X-PI", user)
                .setHeader("X-PID", "PID-" + user)
                .addHeader("Set-Cookie", "JODSESSIONPI=" + session + "; Path=/");
    }

    /** Level 3 (the activation's silent login): sends a new OTP to the phone of the session's user. */
    public MockResponse sendOtp(RecordedRequest request) {
        String user = sessionUser(request);
        if (user == null) return new MockResponse().setResponseCode(401);
        if (disabled.contains(user)) return new MockResponse().setResponseCode(401).setHeader("X-ERR-CODE", "USER_DISABLED");
        sms.put(user, String.format("%06d", Jose.RANDOM.nextInt(1000000)));
        String phone = phones.get(user);
        return new MockResponse().setResponseCode(200)
                .setHeader("X-TEL", phone.substring(0, 6) + "*****" + phone.substring(phone.length() - 2));
    }

    /** Level 2: the OTP of the SMS; right, X-RESULT holds a register token for the SCA enrolment. */
    public MockResponse checkOtp(RecordedRequest request, RegistryStandIn.App app, JSONObject data) throws Exception {
        String user = sessionUser(request);
        if (user == null) return new MockResponse().setResponseCode(401);
        if (disabled.contains(user)) return new MockResponse().setResponseCode(401).setHeader("X-ERR-CODE", "USER_DISABLED");
        String otp = data.getAsString("otp");
        if (otp == null || !otp.equals(sms.get(user))) {
            return new MockResponse().setResponseCode(401).setHeader("X-ERR-CODE", "NO_REASON");
        }
        sms.remove(user);
        JSONObject result = new JSONObject();
        result.put("token", backend.sca.issueRegisterToken(user));
        return new MockResponse().setResponseCode(200).setHeader("X-RESULT", Jose.encryptForApp(app.appKey, result));
    }

    /**
     * Level 6: the OTP of the SMS before a deactivation; right, X-RESULT holds an access token of
     * the session's user (the Bearer of delete-posteid). A wrong code is a plain 401.
     */
    public MockResponse checkDeactivationOtp(RecordedRequest request, RegistryStandIn.App app, JSONObject data) throws Exception {
        String user = sessionUser(request);
        if (user == null) return new MockResponse().setResponseCode(401).setHeader("X-ERR-CODE", "NO_SESSION");
        if (disabled.contains(user)) return new MockResponse().setResponseCode(401).setHeader("X-ERR-CODE", "USER_DISABLED");
        String otp = data.getAsString("otp");
        if (otp == null || !otp.equals(sms.get(user))) return new MockResponse().setResponseCode(401);
        sms.remove(user);
        JSONObject result = new JSONObject();
        result.put("access_token", backend.auth.issueToken(user));
        return new MockResponse().setResponseCode(200).setHeader("X-RESULT", Jose.encryptForApp(app.appKey, result));
    }

    /**
     * Level 5 (form POST): the password change. 401 for an unknown user; 400 with the codes of the
     * broken rules (PWD01: the registry's password rules, PWD02: same as the old one, PWD03: wrong
     * current password).
     */
    public MockResponse changePassword(JSONObject data) {
        String user = data.getAsString("userid");
        String password = data.getAsString("password");
        String newPassword = data.getAsString("newpassword");
        if (user == null || !users.containsKey(user)) return new MockResponse().setResponseCode(401);
        if (!users.get(user).equals(password)) return new MockResponse().setResponseCode(400).setHeader("X-ERR-CODE", "PWD03");
        List<String> codes = new ArrayList<>();
        if (newPassword == null || newPassword.length() < 8 || newPassword.equals(newPassword.toLowerCase())
                || !newPassword.matches(".*[0-9].*")) {
            codes.add("PWD01");
        }
        if (password.equals(newPassword)) codes.add("PWD02");
        if (!codes.isEmpty()) return new MockResponse().setResponseCode(400).setHeader("X-ERR-CODE", String.join(";", codes));
        users.put(user, newPassword);
        mustChangePassword.remove(user);
        return new MockResponse().setResponseCode(200);
    }

    /** The user of the request's JODSESSIONPI cookie, or null. */
    public String sessionUser(RecordedRequest request) {
        String cookies = request.getHeader("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && "JODSESSIONPI".equals(kv[0])) return sessions.get(kv[1]);
        }
        return null;
    }

    static String formField(String form, String name) throws Exception {
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && name.equals(kv[0])) return URLDecoder.decode(kv[1], "UTF-8");
        }
        return null;
    }

    /**
     * native v5 list-transaction: the app's JWE request with the Bearer token of the app-code
     * login; the home's requests that are still pending, the minors' pending requests, and the
     * past ones (history) with the state the authorization part keeps for each.
     */
    public MockResponse listTransaction(RecordedRequest request) throws Exception {
        if (backend.auth.tokenUser(request) == null) {
            return RegistryStandIn.unauthorized();
        }
        if (backend.auth.data(request, "login") == null) {
            return AuthStandIn.status("v4_error", "v4_invalid_request_token");
        }
        JSONArray pendingItems = new JSONArray();
        JSONArray history = new JSONArray();
        JSONArray parentalItems = new JSONArray();
        synchronized (requests) {
            for (AuthStandIn.Request r : requests) {
                boolean minor = parental.contains(r);
                JSONObject item = item(r, minor ? "parent-authz" : "login");
                if (!"pending".equals(r.state)) history.add(item);
                else (minor ? parentalItems : pendingItems).add(item);
            }
        }
        JSONObject transactions = new JSONObject();
        transactions.put("history", history);
        transactions.put("pending", pendingItems);
        transactions.put("parentalControl", parentalItems);
        JSONObject reply = new JSONObject();
        reply.put("status", "v4_success");
        reply.put("transaction", transactions);
        return BackendStandIn.json(200, reply.toJSONString());
    }

    /** A new sign-in request for the user, as the home list shows it (kept by the auth part). */
    public AuthStandIn.Request addPending(String service) {
        AuthStandIn.Request r = backend.auth.newRequest("2");
        r.service = service;
        requests.add(r);
        return r;
    }

    /** A minor's access request that waits for the parent (parental-control list). */
    public AuthStandIn.Request addParental(String service) {
        AuthStandIn.Request r = addPending(service);
        parental.add(r);
        return r;
    }

    /** A past request, in state signed, rejected or error. */
    public AuthStandIn.Request addHistory(String service, String state) {
        AuthStandIn.Request r = addPending(service);
        r.state = state;
        return r;
    }

    /** A list item: the request as the app's Transaction JSON, its v4 status. */
    static JSONObject item(AuthStandIn.Request r, String type) {
        JSONObject description = new JSONObject();
        description.put("service", r.service);
        description.put("title", "Richiesta di accesso");
        description.put("accesstype", "spid");
        description.put("level", r.level);
        description.put("time", r.time);
        JSONObject transaction = new JSONObject();
        transaction.put("jti", r.jti);
        transaction.put("clusterID", r.clusterID);
        transaction.put("type", type);
        transaction.put("transaction-description", description);
        JSONObject item = new JSONObject();
        item.put("tid", r.jti);
        item.put("appdata", transaction.toJSONString());
        item.put("status", "v4_" + r.state);
        item.put("datetime", r.time);
        item.put("type", type);
        return item;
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
