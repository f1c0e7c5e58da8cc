// Stand-in for the identity registration servers, part of the backend stand-in (see BackendStandIn):
// the portal's /jod-portal/eid/available, init and upload (JWE requests of the registered app, JWE
// replies) and the card service's upload (/jod-electronic-id/command/upload, plain multipart), which
// receives the archive the app encrypted with an AES key wrapped by the eid key that init handed out.
// It opens both archives (RSA, then AES/ECB) and keeps their entries, the enrolments and the fiscal
// codes already registered. Plain, for runs and tests only.
package backend.standin;

import net.minidev.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class EidStandIn {

    public static final String BASE = "/jod-portal/eid/";
    public static final String CARD_UPLOAD = "/jod-electronic-id/command/upload";

    /** One registration, from init to the portal upload. */
    public static final class Enrolment {
        public String challenge;
        public String cf;
        public String docType;
        public String azCode;
        public KeyPair eidKey;
        public String accessToken;
        /** Entries of the archive sent to the card service, and of the one sent to the portal. */
        public Map<String, byte[]> cardArchive;
        public Map<String, byte[]> portalArchive;
        public String cid;
        public String cidEnc;
    }

    public final BackendStandIn backend;
    public final List<Enrolment> enrolments = Collections.synchronizedList(new ArrayList<Enrolment>());
    /** Fiscal codes whose registration is complete; a new init for one of them is refused (ERR-171). */
    public final Set<String> registered = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** Registrations the portal still takes; at 0 "available" answers false. */
    public volatile int capacity = 100;

    public EidStandIn(BackendStandIn backend) {
        this.backend = backend;
        backend.route(BASE + "available", this::available);
        backend.route(BASE + "init", this::init);
        backend.route(BASE + "upload", this::upload);
        backend.route(CARD_UPLOAD, this::cardUpload);
    }

    /** The app that signed this JWE request with subject sub, or null. */
    RegistryStandIn.App caller(String compact, String sub, Jose.Token[] token) throws Exception {
        RegistryStandIn.App app = compact == null ? null : backend.registry.appForToken(compact);
        Jose.Token t = app == null ? null : Jose.decrypt(compact, app.serverKey.getPrivate());
        if (t == null || !sub.equals(t.claims.getAsString("sub")) || !backend.registry.checkOtp(app, t.otpSpecs())) {
            return null;
        }
        token[0] = t;
        return app;
    }

    public MockResponse available(RecordedRequest request) throws Exception {
        Jose.Token[] token = new Jose.Token[1];
        RegistryStandIn.App app = caller(request.getBody().readUtf8(), "available", token);
        if (app == null) return RegistryStandIn.unauthorized();
        JSONObject data = new JSONObject();
        data.put("available", capacity > enrolments.size());
        JSONObject reply = new JSONObject();
        reply.put("data", data);
        return jwe(Jose.encryptForApp(app.appKey, reply));
    }

    public MockResponse init(RecordedRequest request) throws Exception {
        Jose.Token[] token = new Jose.Token[1];
        RegistryStandIn.App app = caller(request.getBody().readUtf8(), "init", token);
        if (app == null) return RegistryStandIn.unauthorized();
        JSONObject data = token[0].data();
        String challenge = data.getAsString("code_challenge");
        if (RegistryStandIn.empty(challenge) || RegistryStandIn.empty(data.getAsString("doc_type"))) {
            return reply(app, error("ERR-174", "Dati di registrazione mancanti"), null);
        }
        if (registered.contains(data.getAsString("cf"))) {
            return reply(app, error("ERR-171", "Utente già registrato"), null);
        }
        Enrolment e = new Enrolment();
        e.challenge = challenge;
        e.cf = data.getAsString("cf");
        e.docType = data.getAsString("doc_type");
        e.azCode = UUID.randomUUID().toString();
        e.eidKey = Jose.newRsaKeyPair();
        enrolments.add(e);
        JSONObject out = new JSONObject();
        out.put("eid_pub_key", Base64.getEncoder().encodeToString(e.eidKey.getPublic().getEncoded()));
        out.put("eid_az_code", e.azCode);
        return reply(app, ok(), out);
    }

    /** The card service: checks the authorization code and the PKCE verifier, opens the archive. */
    public MockResponse cardUpload(RecordedRequest request) throws Exception {
        Map<String, byte[]> parts = multipart(request);
        Enrolment e = enrolment(text(parts.get("eid_az_code")), null);
        String verify = text(parts.get("code_verify"));
        if (e == null || verify == null || !hexSha256(verify).equals(e.challenge) || e.accessToken != null) {
            return BackendStandIn.json(200, result(error("ERR-172", "Codice di autorizzazione non valido"), null));
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, e.eidKey.getPrivate());
        byte[] aesKey = rsa.doFinal(Base64.getDecoder().decode(text(parts.get("eid_id_key_upload"))));
        e.cardArchive = unzip(aes(aesKey, parts.get("filename")));
        e.accessToken = UUID.randomUUID().toString();
        JSONObject out = new JSONObject();
        out.put("eid_access_token", e.accessToken);
        return BackendStandIn.json(200, result(ok(), out));
    }

    /** The portal: the upload token names the access token and the AES key of the second archive. */
    public MockResponse upload(RecordedRequest request) throws Exception {
        Map<String, byte[]> parts = multipart(request);
        Jose.Token[] token = new Jose.Token[1];
        RegistryStandIn.App app = caller(text(parts.get("upload_token")), "upload", token);
        if (app == null) return RegistryStandIn.unauthorized();
        JSONObject data = token[0].data();
        Enrolment e = enrolment(null, data.getAsString("eid_access_token"));
        if (e == null || e.cid != null) {
            return reply(app, error("ERR-173", "Identità non creata"), null);
        }
        e.portalArchive = unzip(aes(Base64.getDecoder().decode(data.getAsString("portal_id_key_upload")), parts.get("file")));
        e.cid = "CID" + (100000 + enrolments.indexOf(e));
        e.cidEnc = Base64.getUrlEncoder().withoutPadding().encodeToString(e.cid.getBytes(StandardCharsets.UTF_8));
        registered.add(e.cf);
        JSONObject out = new JSONObject();
        out.put("cid", e.cid);
        out.put("cid_enc", e.cidEnc);
        return reply(app, ok(), out);
    }

    Enrolment enrolment(String azCode, String accessToken) {
        synchronized (enrolments) {
            for (Enrolment e : enrolments) {
                if ((azCode != null && azCode.equals(e.azCode)) || (accessToken != null && accessToken.equals(e.accessToken))) {
                    return e;
                }
            }
        }
        return null;
    }

    static JSONObject ok() {
        JSONObject r = new JSONObject();
        r.put("result", true);
        return r;
    }

    static JSONObject error(String code, String description) {
        JSONObject r = new JSONObject();
        r.put("result", false);
        r.put("error-code", code);
        r.put("error-description", description);
        return r;
    }

    static JSONObject resultJson(JSONObject commandResult, JSONObject data) {
        JSONObject payload = new JSONObject();
        payload.put("command-result", commandResult);
        if (data != null) payload.put("data", data);
        return payload;
    }

    static String result(JSONObject commandResult, JSONObject data) {
        return resultJson(commandResult, data).toJSONString();
    }

    /** A JWE reply to the app's key; the app reads {"command-result": ..., "data": ...} from it. */
    static MockResponse reply(RegistryStandIn.App app, JSONObject commandResult, JSONObject data) throws Exception {
        return jwe(Jose.encryptForApp(app.appKey, resultJson(commandResult, data)));
    }

    static MockResponse jwe(String compact) {
        return BackendStandIn.text(200, compact).setHeader("X-JWT", "true");
    }

    static String hexSha256(String s) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    static byte[] aes(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    static Map<String, byte[]> unzip(byte[] zip) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        if (entries.isEmpty()) throw new IllegalArgumentException("archivio vuoto");
        return entries;
    }

    static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8).trim();
    }

    /** The parts of a multipart/form-data body by their form name. */
    static Map<String, byte[]> multipart(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        Map<String, byte[]> parts = new LinkedHashMap<>();
        if (at < 0) return parts;
        String boundary = type.substring(at + 9).replace("\"", "").split(";")[0].trim();
        byte[] body = request.getBody().readByteArray();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
                int n = headers.indexOf("name=\"");
                if (n >= 0) {
                    String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                    int end = next - 2; // CRLF before the delimiter
                    byte[] value = new byte[Math.max(0, end - (headersEnd + 4))];
                    System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                    parts.put(name, value);
                }
            }
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
