// Stand-in for the secure-holder server of the older app code (jod-secure-holder), part of the
// backend stand-in (see BackendStandIn): the unlock of a blocked app code with the PUK
// (v1/quateren/sbloccaCodicePosteID) and the move of an older credential to the current enrolment
// (v3/secureholder/quaterenMigration: the key-usage signature the app's secure holder made with the
// old code is checked against the credential kept here; a right one hands a register token for the
// activation, wrong ones ask again and the last blocks the code). Requests carry the app's X-KEY (checked with the registry
// part) and the JODSESSIONPI session of a password login (checked with the core part) as ssoToken;
// replies follow the JOD command-* format. Plain, for tests only. BackendStandIn constructs it
// (backend.secureHolder).
package backend.standin;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class SecureHolderStandIn {

    public static final String BASE = "/jod-secure-holder/";
    /** Wrong PUKs a user may type; the next one blocks the PUK too (QUATEREN-6). */
    public static final int PUK_TRIES = 3;

    public final BackendStandIn backend;
    /** username -> the PUK of the user's letter (a test reads it here). */
    public final Map<String, String> puks = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public final Map<String, Integer> wrongPuks = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

    /** A user's credential of the older app code: its protected key and the code that opens it. */
    public static final class OldCredential {
        public String pk2;
        public String code;
        public int wrongCodes;
    }

    /** username -> the credential still to move to the current enrolment. */
    public final Map<String, OldCredential> oldCredentials = Collections.synchronizedMap(new LinkedHashMap<String, OldCredential>());

    public SecureHolderStandIn(BackendStandIn backend) {
        this.backend = backend;
        puks.put("mario.rossi", "48213957");
        backend.route(BASE + "v1/quateren/sbloccaCodicePosteID", this::unlock);
        backend.route(BASE + "v3/secureholder/quaterenMigration", this::migrate);
    }

    /** An older credential of the user with this code; its protected key goes to the app's holder. */
    public OldCredential addOldCredential(String user, String code) {
        OldCredential old = new OldCredential();
        old.pk2 = Jose.randomBase32(32);
        old.code = code;
        oldCredentials.put(user, old);
        return old;
    }

    /** The key-usage signature ("requestId:signature") checked with the old credential; a register token. */
    public MockResponse migrate(RecordedRequest request) throws Exception {
        if (backend.registry.checkXKey(request.getHeader("X-KEY")) == null) return RegistryStandIn.unauthorized();
        JSONObject body = body(request);
        String user = backend.core.sessions.get(body.getAsString("ssoToken"));
        if (user == null) return failure("QUATEREN-1", "Sessione non valida");
        OldCredential old = oldCredentials.get(user);
        if (old == null) return failure("QUATEREN-2", "Nessuna credenziale da aggiornare");
        if (old.wrongCodes >= PUK_TRIES || backend.sca.lockedUsers.contains(user)) return failure("QUATEREN-4", "Codice bloccato");
        String[] signed = String.valueOf(body.getAsString("kuSignature")).split(":", 2);
        if (signed.length != 2 || !signed[1].equals(sign(old, signed[0]))) {
            old.wrongCodes++;
            if (old.wrongCodes < PUK_TRIES) return failure("QUATEREN-3", "Codice errato");
            backend.sca.lockedUsers.add(user);
            return failure("QUATEREN-4", "Codice bloccato");
        }
        oldCredentials.remove(user);
        JSONObject reply = new JSONObject();
        reply.put("registerToken", backend.sca.issueRegisterToken(user));
        return RegistryStandIn.jod(reply);
    }

    /** The signature of the request id that the old credential's key, opened with its code, makes. */
    static String sign(OldCredential old, String requestId) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest((old.pk2 + ":" + old.code).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(requestId.getBytes(StandardCharsets.UTF_8)));
    }

    /** The PUK unlocks the user's blocked app code: the credential's lock (ScaStandIn) goes. */
    public MockResponse unlock(RecordedRequest request) throws Exception {
        if (backend.registry.checkXKey(request.getHeader("X-KEY")) == null) return RegistryStandIn.unauthorized();
        JSONObject body = body(request);
        String user = backend.core.sessions.get(body.getAsString("ssoToken"));
        if (user == null) return failure("QUATEREN-1", "Sessione non valida");
        int wrong = wrongPuks.containsKey(user) ? wrongPuks.get(user) : 0;
        if (wrong >= PUK_TRIES) return failure("QUATEREN-6", "PUK bloccato");
        if (!body.getAsString("puk").equals(puks.get(user))) {
            wrongPuks.put(user, wrong + 1);
            return failure(wrong + 1 >= PUK_TRIES ? "QUATEREN-6" : "QUATEREN-5", "PUK errato");
        }
        wrongPuks.remove(user);
        backend.sca.lockedUsers.remove(user);
        return RegistryStandIn.jod(null);
    }

    /** The "body" of the app's JOD request. */
    static JSONObject body(RecordedRequest request) {
        JSONObject jod = (JSONObject) JSONValue.parse(request.getBody().readUtf8());
        return (JSONObject) jod.get("body");
    }

    /** A JOD reply whose command failed for this reason. */
    static MockResponse failure(String reason, String description) {
        JSONObject header = new JSONObject();
        header.put("requestid", UUID.randomUUID().toString());
        header.put("status", "COMPLETED");
        header.put("command-result", "1");
        header.put("command-result-reason", reason);
        header.put("command-result-description", description);
        JSONObject reply = new JSONObject();
        reply.put("header", header);
        return BackendStandIn.json(200, reply.toJSONString());
    }
}
