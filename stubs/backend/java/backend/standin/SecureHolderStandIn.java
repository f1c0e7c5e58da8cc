// Stand-in for the secure-holder server of the older app code (jod-secure-holder), part of the
// backend stand-in (see BackendStandIn): the unlock of a blocked app code with the PUK
// (v1/quateren/sbloccaCodicePosteID). Requests carry the app's X-KEY (checked with the registry
// part) and the JODSESSIONPI session of a password login (checked with the core part) as ssoToken;
// replies follow the JOD command-* format. Plain, for tests only. BackendStandIn constructs it
// (backend.secureHolder).
package backend.standin;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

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

    public SecureHolderStandIn(BackendStandIn backend) {
        this.backend = backend;
        puks.put("mario.rossi", "48213957");
        backend.route(BASE + "v1/quateren/sbloccaCodicePosteID", this::unlock);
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
