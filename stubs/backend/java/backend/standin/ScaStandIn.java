// Stand-in for the SCA secure-holder server (public/app/v1 registerApp and checkRegisterApp), part
// of the backend stand-in (see BackendStandIn). Requests are JWE tokens of a registered app (checked
// with the app registry part: server key, OTP); replies follow the command-* format, their result
// a JWE to the app's key.
package backend.standin;

import net.minidev.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class ScaStandIn {

    /** One SCA enrolment of an app. */
    public static final class Registration {
        public String appRegisterId;
        public String secretApp;
        public String appUuid;
        public String userPin;
        /** The user whose activation made it (null when a test registered directly). */
        public String user;
        public boolean revoked;
    }

    public final BackendStandIn backend;
    public final Map<String, Registration> registrations = Collections.synchronizedMap(new LinkedHashMap<String, Registration>());
    /** Register tokens handed out by the enrolment endpoints (or a test); registerApp accepts these once. */
    public final Set<String> registerTokens = Collections.synchronizedSet(new HashSet<String>());
    /** register token -> the user it was handed to (after the SMS OTP). */
    public final Map<String, String> tokenOwners = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** Users whose credential is locked: activation and app-code login answer CERT-ERR-2. */
    public final Set<String> lockedUsers = Collections.synchronizedSet(new HashSet<String>());
    /** Devices a user may have active; one more activation answers DEVICE-ERR-2. */
    public volatile int maxDevices = 3;

    public static final String BASE = "/public/app/v1/";

    public ScaStandIn(BackendStandIn backend) {
        this.backend = backend;
        backend.route(BASE + "registerApp", this::registerApp);
        backend.route(BASE + "checkRegisterApp", this::checkRegisterApp);
    }

    /** A new register token, as the enrolment step hands it to the app. */
    public String issueRegisterToken() {
        return issueRegisterToken(null);
    }

    /** A new register token for this user, as the OTP step of the activation hands it to the app. */
    public String issueRegisterToken(String user) {
        String token = UUID.randomUUID().toString();
        registerTokens.add(token);
        if (user != null) tokenOwners.put(token, user);
        return token;
    }

    /** The user's active registrations. */
    public int devices(String user) {
        int n = 0;
        synchronized (registrations) {
            for (Registration r : registrations.values()) {
                if (user.equals(r.user) && !r.revoked) n++;
            }
        }
        return n;
    }

    /** Revokes the enrolment, as a de-enrolment on another channel would (checkRegisterApp -> valid false). */
    public void revokeAll() {
        synchronized (registrations) {
            for (Registration r : registrations.values()) r.revoked = true;
        }
    }

    /**
     * True when code is the user's one-time code (the app's offline TOTP: HMAC-SHA1 keyed with the
     * enrolment's secretAPP text, of the timeStep-second counter) now or one step either side.
     */
    public boolean totpValid(String user, String code, int timeStep, int digits) throws Exception {
        long now = System.currentTimeMillis() / 1000 / timeStep;
        synchronized (registrations) {
            for (Registration r : registrations.values()) {
                if (!user.equals(r.user) || r.revoked) continue;
                for (long t = now - 1; t <= now + 1; t++) {
                    javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
                    mac.init(new javax.crypto.spec.SecretKeySpec(r.secretApp.getBytes("UTF-8"), "HmacSHA1"));
                    byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(t).array());
                    int off = hash[hash.length - 1] & 0xF;
                    long bin = ((hash[off] & 0x7FL) << 24) | ((hash[off + 1] & 0xFFL) << 16) | ((hash[off + 2] & 0xFFL) << 8) | (hash[off + 3] & 0xFFL);
                    if (String.format("%0" + digits + "d", bin % (long) Math.pow(10, digits)).equals(code)) return true;
                }
            }
        }
        return false;
    }

    public MockResponse registerApp(RecordedRequest request) throws Exception {
        RegistryStandIn.App app = backend.registry.appForToken(request.getBody().clone().readUtf8());
        Jose.Token token = decrypt(request, app, "registerApp");
        if (token == null) return error("RA04", "Richiesta non valida");
        JSONObject data = token.data();
        String registerToken = data.getAsString("registerToken");
        if (registerToken == null || !registerTokens.contains(registerToken)) {
            return error("RA03", "Token di registrazione non valido");
        }
        // the token stays valid until the user has chosen the app code
        String pin = data.getAsString("userPIN");
        if (pin == null || pin.isEmpty()) return error("PIN-ERR-1", "Scegli il codice dell'app");
        String user = tokenOwners.get(registerToken);
        if (user != null && lockedUsers.contains(user)) return error("CERT-ERR-2", "Credenziale bloccata");
        if (user != null && devices(user) >= maxDevices) return error("DEVICE-ERR-2", "Troppi dispositivi attivi");
        registerTokens.remove(registerToken);
        Registration reg = new Registration();
        reg.user = user;
        reg.appRegisterId = UUID.randomUUID().toString();
        reg.secretApp = Jose.randomBase32(20);
        reg.appUuid = app.uuid;
        reg.userPin = pin;
        registrations.put(reg.appRegisterId, reg);
        JSONObject result = new JSONObject();
        result.put("appRegisterID", reg.appRegisterId);
        result.put("secretAPP", reg.secretApp);
        return success(Jose.encryptForApp(app.appKey, result));
    }

    public MockResponse checkRegisterApp(RecordedRequest request) throws Exception {
        RegistryStandIn.App app = backend.registry.appForToken(request.getBody().clone().readUtf8());
        Jose.Token token = decrypt(request, app, "checkRegisterApp");
        if (token == null) return error("CR03", "Richiesta non valida");
        Registration reg = registrations.get(token.data().getAsString("appRegisterID"));
        boolean valid = reg != null && !reg.revoked && app.uuid.equals(reg.appUuid);
        JSONObject result = new JSONObject();
        result.put("valid", String.valueOf(valid));
        return success(Jose.encryptForApp(app.appKey, result));
    }

    public Jose.Token decrypt(RecordedRequest request, RegistryStandIn.App app, String type) throws Exception {
        if (app == null || !app.activated) return null;
        Jose.Token token = Jose.decrypt(request.getBody().readUtf8(), app.serverKey.getPrivate());
        if (token == null || !type.equals(token.claims.getAsString("sub"))
                || !backend.registry.checkOtp(app, token.otpSpecs())) {
            return null;
        }
        return token;
    }

    public static MockResponse success(String jwe) {
        JSONObject reply = new JSONObject();
        reply.put("command-success", true);
        reply.put("command-result-type", "JWE");
        reply.put("command-result", jwe);
        return BackendStandIn.json(200, reply.toJSONString());
    }

    public static MockResponse error(String code, String message) {
        JSONObject reply = new JSONObject();
        reply.put("command-success", false);
        reply.put("command-error-code", code);
        reply.put("command-error-message", message);
        return BackendStandIn.json(200, reply.toJSONString());
    }
}
