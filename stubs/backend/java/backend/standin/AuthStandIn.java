// Stand-in for the authorization servers of the auth area, part of the backend stand-in (see
// BackendStandIn): the V4 sign-in requests (secureholder/v4 challenge, az), the parental-control
// requests (parental-control/v1 challenge, az, deny, error, children, request status) and the
// native v5 calls of settings and profile (challenge, az, delete-posteid, profile). Requests are the
// app's JWE tokens (checked with the registry and SCA parts); signatures are checked against the
// SCA enrolment (HMAC-SHA256 of the challenge with appSecret + pin + randK). A request granted,
// denied or ended by the app's error signal is no longer pending: its home card (CoreStandIn's list)
// moves to the history. Plain, for tests only.
package backend.standin;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class AuthStandIn {

    /** One pending sign-in request (V4) or parental request (under-age). */
    public static final class Request {
        public String jti;
        public String clusterID = "1";
        public String challenge;
        public String randK;
        public String service = "Servizio di prova";
        public String level = "2";
        public String loa4Pin;
        public long time = System.currentTimeMillis();
        public boolean mobile;
        public boolean fingerprint = true;
        /** pending, signed, rejected, error */
        public String state = "pending";
        public String authzTool;
        public long expiration;
        public int wrongPins;
        public String lastError;
        // under-age description
        public String name = "Mario";
        public String surname = "Rossi";
        public String[] consents = {"Nome", "Cognome"};
        public String opaque = "opaque";
        public String signatureSrv;
    }

    /** A minor with the parent's access requests, as the children list returns them. */
    public static final class Child {
        public String name = "Luca";
        public String surname = "Rossi";
        public String status = "2";
        public final Map<String, String> requests = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    }

    public final BackendStandIn backend;
    public final Map<String, Request> requests = Collections.synchronizedMap(new LinkedHashMap<String, Request>());
    public final Map<String, Child> children = Collections.synchronizedMap(new LinkedHashMap<String, Child>());
    /** The last access token handed out. */
    public volatile String accessToken = "access-token";
    /** Every access token handed out -> its user; the calls that need a session take any of them. */
    public final Map<String, String> tokens = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** The key the stand-in signs the profile JWT with (HS256). */
    public final byte[] profileKey = new byte[32];
    public volatile boolean certDeleted;
    public volatile JSONObject profileClaims = defaultClaims();

    public static final String V4 = "/jod-login-schema/secureholder/v4/";
    public static final String UA = "/jod-securelogin-schema/parental-control/v1/";
    public static final String NATIVE = "/jod-securelogin-schema/native/v5/";

    public AuthStandIn(BackendStandIn backend) {
        this.backend = backend;
        Jose.RANDOM.nextBytes(profileKey);
        backend.route(V4 + "challenge", this::v4Challenge);
        backend.route(V4 + "az", this::v4Az);
        backend.route(UA + "challenge", this::uaChallenge);
        backend.route(UA + "az", this::uaAz);
        backend.route(UA + "deny", this::uaDeny);
        backend.route(UA + "error", this::uaError);
        backend.route(UA + "children", this::children);
        backend.route("/status", this::requestStatus);
        backend.route(NATIVE + "challenge", this::nativeChallenge);
        backend.route(NATIVE + "az", this::nativeAz);
        backend.route(NATIVE + "delete-posteid", this::deletePosteId);
        backend.route(NATIVE + "profile", this::profile);
    }

    /** A new sign-in request, as a push or QR code announces it (jti = transaction id). */
    public Request newRequest(String level) {
        Request r = new Request();
        r.jti = UUID.randomUUID().toString();
        r.level = level;
        r.challenge = UUID.randomUUID().toString();
        r.randK = UUID.randomUUID().toString().replace("-", "");
        r.signatureSrv = UUID.randomUUID().toString();
        requests.put(r.jti, r);
        return r;
    }

    /** Shows the request as a pending card in the home list (CoreStandIn's list-transaction). */
    public void showInHome(Request r, String type) {
        backend.core.requests.add(r);
        if ("parent-authz".equals(type)) backend.core.parental.add(r);
    }

    /** The request leaves the pending state; its home card, if any, goes to the history. */
    void settle(Request r, String state, String status) {
        r.state = state;
    }

    // ---------------------------------------------------------------- V4 sign-in

    public MockResponse v4Challenge(RecordedRequest request) throws Exception {
        JSONObject data = data(request, "login");
        if (data == null) return status("v4_invalid_request", "v4_invalid_request_token");
        Request r = requests.get(data.getAsString("jti"));
        if (r == null) return status("v4_invalid_request", "v4_invalid_request_challenge_not_found");
        if (!"pending".equals(r.state)) return status("v4_challenge_expired", "v4_challenge_expired");
        JSONObject reply = new JSONObject();
        reply.put("status", "v4_pending");
        reply.put("jti", r.jti);
        reply.put("clusterID", r.clusterID);
        reply.put("randK", r.randK);
        reply.put("transaction-challenge", r.challenge);
        reply.put("isMobile", String.valueOf(r.mobile));
        reply.put("fingerprint", r.fingerprint);
        JSONObject desc = new JSONObject();
        desc.put("accesstype", "spid");
        desc.put("level", r.level);
        desc.put("service", r.service);
        desc.put("time", r.time);
        desc.put("title", r.service);
        reply.put("transaction-description", desc);
        return BackendStandIn.json(200, reply.toJSONString());
    }

    public MockResponse v4Az(RecordedRequest request) throws Exception {
        JSONObject data = data(request, "login");
        if (data == null) return status("v4_invalid_request", "v4_invalid_request_token");
        String signature = data.getAsString("signature");
        if ("v4_rejected".equals(signature) || "v4_error".equals(signature)) {
            Request r = requests.get(data.getAsString("jti"));
            if (r == null) return status("v4_invalid_request", "v4_invalid_request_challenge_not_found");
            if (!"pending".equals(r.state)) return status("v4_challenge_expired", "v4_challenge_expired");
            settle(r, "v4_rejected".equals(signature) ? "rejected" : "error", signature);
            r.lastError = data.getAsString("reason");
            return status(signature, "v4_rejected".equals(signature) ? "" : r.lastError);
        }
        JSONObject sig = Jose.parseJson(signature);
        Request r = sig == null ? null : requests.get(sig.getAsString("jti"));
        if (r == null) return status("v4_invalid_request", "v4_invalid_request_challenge_not_found");
        if (!"pending".equals(r.state)) return status("v4_challenge_expired", "v4_challenge_expired");
        ScaStandIn.Registration reg = backend.sca.registrations.get(data.getAsString("appRegisterID"));
        if (reg == null) return status("v4_error", "USER-ERR-2");
        if (reg.revoked || backend.sca.lockedUsers.contains(reg.user)) return status("v4_error", "CERT-ERR-2");
        String pin = sig.getAsString("userpin");
        if (pin == null || !pin.equals(reg.userPin)
                || !hmac(reg.secretApp + pin + r.randK, r.challenge).equals(sig.getAsString("signature"))) {
            r.wrongPins++;
            return status("v4_error", r.wrongPins >= 3 ? "PIN-ERR-3" : "PIN-ERR-1");
        }
        if ("4".equals(r.level) && (r.loa4Pin == null || !r.loa4Pin.equals(data.getAsString("userloa4pin")))) {
            return status("v4_error", "JLA-V2-S-0007");
        }
        settle(r, "signed", "v4_signed");
        r.authzTool = sig.getAsString("authzTool");
        return status("v4_signed", "");
    }

    // ---------------------------------------------------------------- parental control

    public MockResponse uaChallenge(RecordedRequest request) throws Exception {
        JSONObject data = data(request, "login");
        if (data == null) return status("v4_invalid_request", "v4_invalid_request_token");
        Request r = requests.get(data.getAsString("rid"));
        if (r == null) return BackendStandIn.json(404, "{\"status\":\"v4_invalid_request\"}");
        if (!"pending".equals(r.state)) return uaStatus("v4_challenge_expired", "v4_challenge_expired");
        JSONObject reply = new JSONObject();
        reply.put("rid", r.jti);
        reply.put("clusterID", r.clusterID);
        reply.put("randK", r.randK);
        reply.put("opaque", r.opaque);
        reply.put("signatureSrv", r.signatureSrv);
        reply.put("isMobile", String.valueOf(r.mobile));
        reply.put("fingerprint", r.fingerprint);
        JSONObject desc = new JSONObject();
        desc.put("name", r.name);
        desc.put("surname", r.surname);
        desc.put("serviceProvider", r.service);
        desc.put("accessTime", r.time);
        JSONArray consents = new JSONArray();
        Collections.addAll(consents, (Object[]) r.consents);
        desc.put("userConsent", consents);
        reply.put("transactionDescription", desc);
        return BackendStandIn.json(200, reply.toJSONString());
    }

    public MockResponse uaAz(RecordedRequest request) throws Exception {
        JSONObject data = data(request, "login");
        if (data == null) return uaStatus("v4_error", "be_request");
        Request r = requests.get(data.getAsString("rid"));
        if (r == null) return uaStatus("v4_error", "v4_invalid_request_challenge_not_found");
        if (!"pending".equals(r.state)) return uaStatus("v4_error", "v4_challenge_expired");
        ScaStandIn.Registration reg = backend.sca.registrations.get(data.getAsString("appRegisterID"));
        if (reg == null) return uaStatus("v4_error", "USER-ERR-2");
        if (reg.revoked || backend.sca.lockedUsers.contains(reg.user)) return uaStatus("v4_error", "CERT-ERR-2");
        String pin = data.getAsString("userPin");
        if (pin == null || !pin.equals(reg.userPin)
                || !hmac(reg.secretApp + pin + r.randK, r.signatureSrv).equals(data.getAsString("signatureApp"))) {
            r.wrongPins++;
            return uaStatus("v4_error", r.wrongPins >= 3 ? "PIN-ERR-3" : "PIN-ERR-1");
        }
        Object exp = data.get("expiration");
        r.expiration = exp instanceof Number ? ((Number) exp).longValue() : 0L;
        settle(r, "signed", "v4_signed");
        r.authzTool = data.getAsString("authzTool");
        return uaStatus("v4_signed", "");
    }

    public MockResponse uaDeny(RecordedRequest request) throws Exception {
        JSONObject data = data(request, "deny");
        if (data == null) return uaStatus("v4_error", "be_request");
        Request r = requests.get(data.getAsString("rid"));
        if (r == null) return uaStatus("v4_error", "v4_invalid_request_challenge_not_found");
        if (!"pending".equals(r.state)) return uaStatus("v4_error", "v4_challenge_expired");
        settle(r, "rejected", "v4_rejected");
        return uaStatus("v4_rejected", "");
    }

    /** The app's error signal for a parental request (X-KEY and a JWE of type "error"). */
    public MockResponse uaError(RecordedRequest request) throws Exception {
        if (backend.registry.checkXKey(request.getHeader("X-KEY")) == null) return RegistryStandIn.unauthorized();
        JSONObject data = data(request, "error");
        Request r = data == null ? null : requests.get(data.getAsString("rid"));
        if (r == null) return uaStatus("v4_error", "v4_invalid_request_challenge_not_found");
        if ("pending".equals(r.state)) settle(r, "error", "v4_error");
        r.lastError = data.getAsString("reason");
        return uaStatus("ok", "");
    }

    public MockResponse children(RecordedRequest request) throws Exception {
        if (backend.registry.checkXKey(request.getHeader("X-KEY")) == null) return RegistryStandIn.unauthorized();
        if (tokenUser(request) == null) return RegistryStandIn.unauthorized();
        JSONArray list = new JSONArray();
        synchronized (children) {
            for (Map.Entry<String, Child> e : children.entrySet()) {
                Child c = e.getValue();
                JSONObject o = new JSONObject();
                o.put("id", e.getKey());
                o.put("name", c.name);
                o.put("surname", c.surname);
                JSONObject st = new JSONObject();
                st.put("code", c.status);
                st.put("desc", "2".equals(c.status) ? "ACTIVE" : "Sospeso");
                st.put("changeTime", System.currentTimeMillis());
                o.put("status", st);
                JSONArray reqs = new JSONArray();
                for (Map.Entry<String, String> q : c.requests.entrySet()) {
                    JSONObject item = new JSONObject();
                    item.put("id", q.getKey());
                    item.put("expiration", System.currentTimeMillis() + 86400000L);
                    JSONObject sp = new JSONObject();
                    sp.put("odn", "Servizio di prova");
                    item.put("serviceProvider", sp);
                    JSONObject rs = new JSONObject();
                    rs.put("code", q.getValue());
                    rs.put("desc", "101".equals(q.getValue()) ? "ACTIVE" : "Sospeso");
                    rs.put("changeTime", System.currentTimeMillis());
                    item.put("status", rs);
                    reqs.add(item);
                }
                o.put("requests", reqs);
                list.add(o);
            }
        }
        return BackendStandIn.json(200, list.toJSONString());
    }

    public MockResponse requestStatus(RecordedRequest request) throws Exception {
        if (backend.registry.checkXKey(request.getHeader("X-KEY")) == null) return RegistryStandIn.unauthorized();
        if (tokenUser(request) == null) return RegistryStandIn.unauthorized();
        String path = request.getPath();
        String id = path.replaceAll(".*/requests/([^/]+)/status.*", "$1");
        JSONObject body = Jose.parseJson(request.getBody().readUtf8());
        String code = body == null ? null : body.getAsString("code");
        synchronized (children) {
            for (Child c : children.values()) {
                if (c.requests.containsKey(id) && code != null) {
                    if ("99".equals(code)) c.requests.remove(id); else c.requests.put(id, code);
                    return BackendStandIn.json(200, "{}");
                }
            }
        }
        return BackendStandIn.json(404, "{}");
    }

    // ---------------------------------------------------------------- native v5 (settings, profile)

    public MockResponse nativeChallenge(RecordedRequest request) throws Exception {
        JSONObject data = data(request, "login");
        if (data == null) return status("v4_error", "v4_invalid_request_token");
        Request r = newRequest("2");
        JSONObject reply = new JSONObject();
        reply.put("status", "v4_success");
        reply.put("jti", r.jti);
        reply.put("clusterID", r.clusterID);
        reply.put("randK", r.randK);
        reply.put("transaction-challenge", r.challenge);
        return BackendStandIn.json(200, reply.toJSONString());
    }

    /**
     * native v5 az (app-code login and the settings' check): the signature of the challenge with the
     * secret the app registered. Success hands a new access token (home and profile take it), its
     * lifetime and the profile JWT; USER-ERR-2 when the server holds no such registration,
     * CERT-ERR-2 when it is revoked or the user's credential is locked, PIN-ERR-3 for a wrong code.
     */
    public MockResponse nativeAz(RecordedRequest request) throws Exception {
        JSONObject data = data(request, "login");
        if (data == null) return status("v4_error", "v4_invalid_request_token");
        JSONObject sig = Jose.parseJson(data.getAsString("signature"));
        Request r = sig == null ? null : requests.get(sig.getAsString("jti"));
        if (r == null) return status("v4_error", "v4_invalid_request");
        ScaStandIn.Registration reg = backend.sca.registrations.get(data.getAsString("appRegisterID"));
        if (reg == null) return status("v4_error", "USER-ERR-2");
        if (reg.revoked || backend.sca.lockedUsers.contains(reg.user)) return status("v4_error", "CERT-ERR-2");
        String pin = sig.getAsString("userpin");
        if (pin == null || !pin.equals(reg.userPin)
                || !hmac(reg.secretApp + pin + r.randK, r.challenge).equals(sig.getAsString("signature"))) {
            return status("v4_error", "PIN-ERR-3");
        }
        if (backend.core.disabled.contains(reg.user)) return status("v4_error", "USER_DISABLED");
        if (backend.core.mustChangePassword.contains(reg.user)) return status("v4_error", "CHANGE_PASSWORD_REQUIRED");
        r.state = "signed";
        r.authzTool = sig.getAsString("authzTool");
        issueToken(reg.user);
        JSONObject reply = new JSONObject();
        reply.put("status", "v4_success");
        reply.put("reason", "");
        reply.put("access_token", accessToken);
        reply.put("token_type", "Bearer");
        reply.put("expires_in", 3600);
        reply.put("profile_token", profileToken());
        return BackendStandIn.json(200, reply.toJSONString());
    }

    /** The profile JWT of the login: {"claims": the user's claims with the services they have}. */
    public String profileToken() {
        JSONObject claims = new JSONObject(profileClaims);
        JSONObject parentControl = new JSONObject();
        parentControl.put("id", "parentcontrol");
        parentControl.put("enabled", !children.isEmpty());
        JSONArray services = new JSONArray();
        services.add(parentControl);
        claims.put("services", services);
        JSONObject payload = new JSONObject();
        payload.put("claims", claims);
        String body;
        // the app reads this part as plain and as URL-safe Base64: keep to the letters both share
        do {
            payload.put("jti", UUID.randomUUID().toString());
            body = b64(payload.toJSONString());
        } while (body.contains("-") || body.contains("_"));
        return b64("{\"alg\":\"none\"}") + "." + body + ".";
    }

    /** A new access token for the user: the latest one, and valid for profile and delete-posteid. */
    public String issueToken(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user == null ? "" : user);
        accessToken = token;
        return token;
    }

    /** The user of the request's Bearer token, or null when the stand-in never handed it out. */
    public String tokenUser(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
    }

    /** delete-posteid: the token user's enrolments are revoked (the app then wipes its own). */
    public MockResponse deletePosteId(RecordedRequest request) throws Exception {
        String user = tokenUser(request);
        if (user == null) return RegistryStandIn.unauthorized();
        certDeleted = true;
        synchronized (backend.sca.registrations) {
            for (ScaStandIn.Registration r : backend.sca.registrations.values()) {
                if (user.equals(r.user)) r.revoked = true;
            }
        }
        return BackendStandIn.json(200, "{\"status\":\"v4_success\"}");
    }

    /**
     * native v5 profile: {"profile": a JWT signed with profileKey (HS256) whose claims are the token
     * user's: profileClaims with the alias and the credentials ("tools") the user holds here.
     */
    public MockResponse profile(RecordedRequest request) throws Exception {
        String user = tokenUser(request);
        if (user == null) return RegistryStandIn.unauthorized();
        JSONObject claims = new JSONObject(profileClaims);
        claims.put("alias", user);
        JSONArray tools = new JSONArray();
        tools.add(tool("basic", backend.core.users.containsKey(user)));
        tools.add(tool("sms-otp", backend.core.phones.containsKey(user)));
        tools.add(tool("posteid", backend.sca.devices(user) > 0));
        tools.add(tool("posteid-loa4", false));
        claims.put("tools", tools);
        JSONObject payload = new JSONObject();
        payload.put("sub", user);
        payload.put("claims", claims.toJSONString());
        com.nimbusds.jose.JWSObject jws = new com.nimbusds.jose.JWSObject(
                new com.nimbusds.jose.JWSHeader(com.nimbusds.jose.JWSAlgorithm.HS256), new com.nimbusds.jose.Payload(payload.toJSONString()));
        jws.sign(new com.nimbusds.jose.crypto.MACSigner(profileKey));
        JSONObject reply = new JSONObject();
        reply.put("profile", jws.serialize());
        return BackendStandIn.json(200, reply.toJSONString());
    }

    static JSONObject tool(String key, boolean hold) {
        JSONObject t = new JSONObject();
        t.put("key", key);
        t.put("hold", hold);
        return t;
    }

    public static JSONObject defaultClaims() {
        JSONObject c = new JSONObject();
        c.put("spidCode", "SPID0001");
        c.put("alias", "mario.rossi");
        c.put("name", "Mario");
        c.put("familyName", "Rossi");
        c.put("gender", "M");
        c.put("dateOfBirth", "1980-01-01T00:00:00.000");
        c.put("placeOfBirth", "Roma");
        c.put("countyOfBirth", "RM");
        c.put("nationOfBirth", "Italia");
        c.put("fiscalNumber", "RSSMRA80A01H501U");
        c.put("email", "mario.rossi@example.org");
        c.put("mobilePhone", "+390000000000");
        c.put("address", "Via Roma 1");
        JSONObject document = new JSONObject();
        document.put("type", "Carta d'identità");
        document.put("issued", "Comune di Roma");
        document.put("number", "CA00000AA");
        document.put("dateOfIssued", "2020-01-01");
        document.put("placeOfIssued", "Roma");
        document.put("dateOfExpire", "2030-01-01");
        c.put("document", document);
        return c;
    }

    // ---------------------------------------------------------------- helpers

    /** The data of the app's JWE request body (sub must be type), or null when it does not check. */
    public JSONObject data(RecordedRequest request, String type) throws Exception {
        String body = request.getBody().clone().readUtf8();
        RegistryStandIn.App app = backend.registry.appForToken(body);
        Jose.Token token = backend.sca.decrypt(request, app, type);
        return token == null ? null : token.data();
    }

    /** The app's signature: HMAC-SHA256(key, data), base64url without padding. */
    public static String hmac(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "RAW"));
        byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    public static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static MockResponse status(String status, String reason) {
        JSONObject o = new JSONObject();
        o.put("status", status);
        o.put("reason", reason);
        return BackendStandIn.json(200, o.toJSONString());
    }

    public static MockResponse uaStatus(String status, String code) {
        JSONObject o = new JSONObject();
        o.put("status", status);
        o.put("code", code);
        o.put("message", status);
        return BackendStandIn.json(200, o.toJSONString());
    }
}
