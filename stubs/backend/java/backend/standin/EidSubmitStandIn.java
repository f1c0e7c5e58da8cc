// Stand-in for the last steps of the identity registration servers, part of the backend stand-in (see
// BackendStandIn), on the enrolments of EidStandIn: /jod-portal/eid/submit closes a registration with the ID card
// and its PIN (the archive of the chip upload, which the card service route of EidStandIn receives, must hold the
// card's certificate, its signature of the text and the text; the fiscal code must be the certificate's), and
// /jod-portal/eid/upload-bonifico closes a bank-transfer identification (the portal archive, AES-encrypted under the
// key in the JWE upload token, with the 4-digit transfer code). Both answer the cid. Plain, for runs and tests only.
package backend.standin;

import net.minidev.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class EidSubmitStandIn {

    public final EidStandIn eid;
    /** cid -> transfer code of the bank-transfer identifications received. */
    public final Map<String, String> transferCodes = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public EidSubmitStandIn(BackendStandIn backend) {
        this.eid = backend.eid;
        backend.route(EidStandIn.BASE + "submit", this::submit);
        backend.route(EidStandIn.BASE + "upload-bonifico", this::uploadBonifico);
    }

    public MockResponse submit(RecordedRequest request) throws Exception {
        Jose.Token[] token = new Jose.Token[1];
        RegistryStandIn.App app = eid.caller(request.getBody().readUtf8(), "submit", token);
        if (app == null) return RegistryStandIn.unauthorized();
        JSONObject data = token[0].data();
        EidStandIn.Enrolment e = eid.enrolment(null, data.getAsString("eid_access_token"));
        if (e == null || e.cardArchive == null || e.cid != null) {
            return EidStandIn.reply(app, EidStandIn.error("ERR-173", "Identità non creata"), null);
        }
        if (!e.docType.equals(data.getAsString("doc_type")) || !e.cf.equals(data.getAsString("cf"))) {
            return EidStandIn.reply(app, EidStandIn.error("ERR-174", "Dati di registrazione non coerenti"), null);
        }
        if (!signedByCard(e.cardArchive.values().iterator().next(), e.cf)) {
            return EidStandIn.reply(app, EidStandIn.error("ERR-173", "Firma della carta non valida"), null);
        }
        return EidStandIn.reply(app, EidStandIn.ok(), complete(e));
    }

    /** The index of the chip archive: {"_data": {"x5c", "sig" (hex), "text"}}; the certificate's CN begins with the fiscal code. */
    static boolean signedByCard(byte[] index, String cf) {
        try {
            JSONObject data = (JSONObject) Jose.parseJson(new String(index, StandardCharsets.UTF_8)).get("_data");
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(data.getAsString("x5c"))));
            if (!cert.getSubjectX500Principal().getName().contains("CN=" + cf + "/")) return false;
            String hex = data.getAsString("sig");
            byte[] sig = new byte[hex.length() / 2];
            for (int i = 0; i < sig.length; i++) sig[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(cert.getPublicKey());
            verifier.update(data.getAsString("text").getBytes(StandardCharsets.UTF_8));
            return verifier.verify(sig);
        } catch (Exception ex) {
            return false;
        }
    }

    public MockResponse uploadBonifico(RecordedRequest request) throws Exception {
        Map<String, byte[]> parts = EidStandIn.multipart(request);
        Jose.Token[] token = new Jose.Token[1];
        RegistryStandIn.App app = eid.caller(EidStandIn.text(parts.get("upload_token")), "upload", token);
        if (app == null) return RegistryStandIn.unauthorized();
        JSONObject data = token[0].data();
        EidStandIn.Enrolment e = eid.enrolment(null, data.getAsString("eid_access_token"));
        if (e == null || e.cid != null) {
            return EidStandIn.reply(app, EidStandIn.error("ERR-173", "Identità non creata"), null);
        }
        String code = data.getAsString("codice_bonifico");
        if (!"bonifico".equals(data.getAsString("identification_method")) || code == null || !code.matches("\\d{4}")) {
            return EidStandIn.reply(app, EidStandIn.error("ERR-174", "Codice del bonifico mancante"), null);
        }
        e.portalArchive = EidStandIn.unzip(EidStandIn.aes(Base64.getDecoder().decode(data.getAsString("portal_id_key_upload")), parts.get("file")));
        JSONObject out = complete(e);
        transferCodes.put(e.cid, code);
        return EidStandIn.reply(app, EidStandIn.ok(), out);
    }

    JSONObject complete(EidStandIn.Enrolment e) {
        e.cid = "CID" + (100000 + eid.enrolments.indexOf(e));
        e.cidEnc = Base64.getUrlEncoder().withoutPadding().encodeToString(e.cid.getBytes(StandardCharsets.UTF_8));
        eid.registered.add(e.cf);
        JSONObject out = new JSONObject();
        out.put("cid", e.cid);
        out.put("cid_enc", e.cidEnc);
        return out;
    }
}
