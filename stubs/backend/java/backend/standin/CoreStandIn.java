// Stand-in for the login and home servers of the core area, part of the backend stand-in (see
// BackendStandIn): the v4 xmobileauthjwt login (a JWE from the registered app, sub "login") at its
// levels: username/password (authLevel 0, session cookie), the SMS OTP of the activation (level 3
// sends the OTP to the user's phone, which is the "SMS" kept in sms; level 2 checks it and hands a
// register token in X-RESULT) and the password change (form POST, level 5); the home list of
// requests (native v5 list-transaction with the Bearer access token), the info messages file, the
// landing card with its image and the in-app web pages. Users, sessions, requests and messages are
// kept here; plain, for tests only. BackendStandIn constructs it (backend.core).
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
