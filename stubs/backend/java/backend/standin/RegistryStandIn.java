// Stand-in for the app registry server (jod-app-registry), part of the backend stand-in (see
// BackendStandIn): device registration (v2 registerInit, register, registerUpdate, activation),
// device update (v1/update), X-KEY (OTP) checks, appconfig, appcheck and updateNotificationToken.
package backend.standin;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class RegistryStandIn {

    /** One app installation known to the registry. */
    public static final class App {
        public String uuid;
        public String appName;
        public String otpSecret;
        public KeyPair serverKey;
        public RSAPublicKey appKey;
        public String xdevice;
        public String deviceUpdate;
        public String notificationToken;
        public boolean activated;
        public final Set<Long> usedMovingFactors = new HashSet<>();
    }

    /** A registerInit not yet followed by register/registerUpdate. */
    public static final class Init {
        public String appName;
        public String challenge;
        public KeyPair serverKey;
    }

    public final BackendStandIn backend;
    public final Map<String, App> apps = Collections.synchronizedMap(new LinkedHashMap<String, App>());
    public final List<Init> inits = Collections.synchronizedList(new ArrayList<Init>());

    // Switches a test or run sets to reach the app's branches.
    /** appconfig checkRegFix: the forced-update gate. */
    public volatile boolean forceUpdate = false;
    /** appcheck alertMessage: a URL the app must show (null = none). */
    public volatile String pendingUrl = null;
    /** appcheck errorCode/errorMessage: a pending action (code "0" or null = none). */
    public volatile String pendingCode = null;
    public volatile String pendingAction = null;
    public volatile List<String> passwordRules = new ArrayList<>(java.util.Arrays.asList(
            "Almeno 8 caratteri", "Almeno una lettera maiuscola", "Almeno un numero"));

    public static final String BASE = "/jod-app-registry/";

    public RegistryStandIn(BackendStandIn backend) {
        this.backend = backend;
        backend.route(BASE + "v2/registerInit", this::registerInit);
        backend.route(BASE + "v2/register", r -> register(r, false));
        backend.route(BASE + "v2/registerUpdate", r -> register(r, true));
        backend.route(BASE + "v2/activation", this::activation);
        backend.route(BASE + "v1/update", this::update);
        backend.route(BASE + "v1/appregistry/appconfig", this::appConfig);
        backend.route(BASE + "v1/appregistry/appcheck", this::appCheck);
        backend.route(BASE + "v1/appregistry/updateNotificationToken", this::updateNotificationToken);
    }

    public MockResponse registerInit(RecordedRequest request) throws Exception {
        JSONObject body = Jose.parseJson(request.getBody().readUtf8());
        if (body == null || empty(body.getAsString("appName")) || empty(body.getAsString("initCodeChallenge"))) {
            return BackendStandIn.json(400, "{\"error\":\"appName e initCodeChallenge obbligatori\"}");
        }
        Init init = new Init();
        init.appName = body.getAsString("appName");
        init.challenge = body.getAsString("initCodeChallenge");
        init.serverKey = Jose.newRsaKeyPair();
        inits.add(init);
        JSONObject reply = new JSONObject();
        reply.put("pubServerKey", java.util.Base64.getEncoder().encodeToString(init.serverKey.getPublic().getEncoded()));
        return BackendStandIn.json(200, reply.toJSONString());
    }

    /** v2/register (new app) and v2/registerUpdate (known app, kid = app uuid, OTP checked). */
    public MockResponse register(RecordedRequest request, boolean update) throws Exception {
        String compact = request.getBody().readUtf8();
        Init init = null;
        Jose.Token token = null;
        synchronized (inits) {
            for (int i = inits.size() - 1; i >= 0 && token == null; i--) {
                token = Jose.decrypt(compact, inits.get(i).serverKey.getPrivate());
                if (token != null) init = inits.remove(i);
            }
        }
        if (token == null || !(update ? "registerUpdate" : "register").equals(token.claims.getAsString("sub"))
                || !init.appName.equals(token.claims.getAsString("iss"))) {
            return BackendStandIn.json(401, "{\"error\":\"token non valido\"}");
        }
        JSONObject data = token.data();
        String verifier = data.getAsString("initCodeVerifier");
        if (verifier == null || !Jose.sha256Base64(verifier.getBytes(StandardCharsets.UTF_8)).equals(init.challenge)) {
            return BackendStandIn.json(401, "{\"error\":\"initCodeVerifier non valido\"}");
        }
        App app;
        if (update) {
            app = apps.get(token.kid);
            if (app == null || !checkOtp(app, token.otpSpecs())) {
                return BackendStandIn.json(401, "{\"error\":\"app o OTP non validi\"}");
            }
        } else {
            app = new App();
            app.uuid = UUID.randomUUID().toString();
            app.appName = init.appName;
        }
        app.otpSecret = Jose.randomBase32(20);
        app.serverKey = init.serverKey;
        app.appKey = Jose.publicKey(data.getAsString("pubAppKey"));
        app.xdevice = data.getAsString("xdevice");
        app.activated = false;
        apps.put(app.uuid, app);
        JSONObject result = new JSONObject();
        result.put("otpSecretKey", app.otpSecret);
        result.put("app-uuid", app.uuid);
        return BackendStandIn.text(200, Jose.encryptForApp(app.appKey, result));
    }

    public MockResponse activation(RecordedRequest request) throws Exception {
        String compact = request.getBody().readUtf8();
        App app = appForToken(compact);
        Jose.Token token = app == null ? null : Jose.decrypt(compact, app.serverKey.getPrivate());
        if (token == null || !"activation".equals(token.claims.getAsString("sub")) || !checkOtp(app, token.otpSpecs())) {
            return BackendStandIn.json(401, "{\"error\":\"attivazione non valida\"}");
        }
        app.activated = true;
        return BackendStandIn.json(200, "{\"result\":\"OK\"}");
    }

    /** v1/update: new device details (X-DEVICE) of an activated app, authorised by X-KEY. */
    public MockResponse update(RecordedRequest request) throws Exception {
        App app = checkXKey(request.getHeader("X-KEY"));
        if (app == null) return BackendStandIn.json(401, "{\"error\":\"X-KEY non valida\"}");
        app.deviceUpdate = request.getHeader("X-DEVICE");
        return BackendStandIn.json(200, "{\"result\":\"OK\"}");
    }

    public MockResponse appConfig(RecordedRequest request) throws Exception {
        if (checkXKey(request.getHeader("X-KEY")) == null) return unauthorized();
        JSONObject config = new JSONObject();
        config.put("version", "1");
        config.put("checkRegFix", forceUpdate);
        Map<String, String> errors = new LinkedHashMap<>();
        errors.put("PWD01", "La nuova password non rispetta le regole");
        errors.put("PWD02", "La nuova password deve essere diversa dalle precedenti");
        errors.put("PWD03", "La password attuale non è corretta");
        config.put("erroriCambioPassword", errors);
        config.put("intervalloTokenSecondi", "120");
        config.put("scadValutazioneStoreSecondi", "2592000");
        JSONObject app = new JSONObject();
        app.put("packageName", "sybevel.posteapp.appposteid.demo");
        app.put("schema", "demo://");
        app.put("urlIcona", "https://catalog.service.example/icona.png");
        app.put("urlStore", "https://catalog.service.example/store");
        app.put("titolo", "App di prova");
        app.put("order", "1");
        JSONArray appsPoste = new JSONArray();
        appsPoste.add(app);
        JSONObject android = new JSONObject();
        android.put("appsPoste", appsPoste);
        config.put("android", android);
        JSONObject regole = new JSONObject();
        regole.put("regole", new ArrayList<>(passwordRules));
        config.put("regolePassword", regole);
        JSONObject reset = new JSONObject();
        reset.put("enabled", false);
        config.put("resetPasswordNoSMS", reset);
        JSONObject more = new JSONObject();
        more.put("enabled", false);
        config.put("moreServiceInfo", more);
        JSONObject body = new JSONObject();
        body.put("config", config);
        return jod(body);
    }

    public MockResponse appCheck(RecordedRequest request) throws Exception {
        if (checkXKey(request.getHeader("X-KEY")) == null) return unauthorized();
        JSONObject body = new JSONObject();
        body.put("alertMessage", pendingUrl);
        body.put("errorCode", pendingCode == null ? "0" : pendingCode);
        body.put("errorMessage", pendingAction);
        return jod(body);
    }

    public MockResponse updateNotificationToken(RecordedRequest request) throws Exception {
        App app = checkXKey(request.getHeader("X-KEY"));
        if (app == null) return unauthorized();
        JSONObject req = Jose.parseJson(request.getBody().readUtf8());
        Object body = req == null ? null : req.get("body");
        if (!(body instanceof JSONObject) || empty(((JSONObject) body).getAsString("notificationToken"))) {
            return BackendStandIn.json(400, "{\"error\":\"notificationToken mancante\"}");
        }
        app.notificationToken = ((JSONObject) body).getAsString("notificationToken");
        return jod(null);
    }

    /** The app whose uuid is the kid of this JWE, or null. */
    public App appForToken(String compact) {
        try {
            String kid = com.nimbusds.jose.JWEObject.parse(compact.trim()).getHeader().getKeyID();
            return kid == null ? null : apps.get(kid);
        } catch (Exception e) {
            return null;
        }
    }

    /** Checks otp-specs {movingFactor, otp, type}: HOTP of the app's secret, each factor used once. */
    public boolean checkOtp(App app, JSONObject specs) throws Exception {
        if (specs == null || !(specs.get("movingFactor") instanceof Number)) return false;
        return checkOtp(app, specs.getAsString("otp"), ((Number) specs.get("movingFactor")).longValue());
    }

    public boolean checkOtp(App app, String otp, long movingFactor) throws Exception {
        if (app == null || app.otpSecret == null || otp == null) return false;
        synchronized (app.usedMovingFactors) {
            if (app.usedMovingFactors.contains(movingFactor)) return false;
            if (!Jose.hotp(app.otpSecret, movingFactor, 8).equals(otp)) return false;
            app.usedMovingFactors.add(movingFactor);
        }
        return true;
    }

    /** X-KEY = "appUuid:otp:movingFactor" of an activated app; null when missing or not valid. */
    public App checkXKey(String xkey) throws Exception {
        if (xkey == null) return null;
        String[] parts = xkey.split(":");
        if (parts.length != 3) return null;
        App app = apps.get(parts[0]);
        if (app == null || !app.activated) return null;
        long movingFactor;
        try {
            movingFactor = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        return checkOtp(app, parts[1], movingFactor) ? app : null;
    }

    /** The JOD reply: {"header": {status COMPLETED, ...}, "body": body}. */
    public static MockResponse jod(JSONObject body) {
        JSONObject header = new JSONObject();
        header.put("requestid", UUID.randomUUID().toString());
        header.put("status", "COMPLETED");
        header.put("command-result", "0");
        JSONObject reply = new JSONObject();
        reply.put("header", header);
        if (body != null) reply.put("body", body);
        return BackendStandIn.json(200, reply.toJSONString());
    }

    public static MockResponse unauthorized() {
        return BackendStandIn.json(401, "{\"error\":\"X-KEY non valida\"}");
    }

    public static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
