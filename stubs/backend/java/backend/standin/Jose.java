// Stand-in helper (part of the backend stand-in, see BackendStandIn): the JWE, HOTP and Base32
// operations the app registry and SCA servers perform on the app's requests.
package backend.standin;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Jose {

    public static final SecureRandom RANDOM = new SecureRandom();

    /** A decrypted request token: header kid and the claims. */
    public static final class Token {
        public String kid;
        public JSONObject claims;

        public JSONObject data() {
            Object d = claims.get("data");
            return d instanceof JSONObject ? (JSONObject) d : new JSONObject();
        }

        public JSONObject otpSpecs() {
            Object d = claims.get("otp-specs");
            return d instanceof JSONObject ? (JSONObject) d : null;
        }
    }

    public static KeyPair newRsaKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, RANDOM);
        return kpg.generateKeyPair();
    }

    public static RSAPublicKey publicKey(String base64X509) throws Exception {
        byte[] der = Base64.getDecoder().decode(base64X509);
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Decrypts a compact JWE of the app with the server key, checking the header the app's SDK
     * writes (RSA-OAEP-256, A256CBC-HS512, cty JWE) and the expiry claim. Null when any check fails.
     */
    public static Token decrypt(String compact, PrivateKey key) {
        try {
            JWEObject jwe = JWEObject.parse(compact.trim());
            JWEHeader h = jwe.getHeader();
            if (!JWEAlgorithm.RSA_OAEP_256.equals(h.getAlgorithm())
                    || !EncryptionMethod.A256CBC_HS512.equals(h.getEncryptionMethod())
                    || !"JWE".equals(h.getContentType())) {
                return null;
            }
            jwe.decrypt(new RSADecrypter(key));
            JSONObject claims = jwe.getPayload().toJSONObject();
            if (claims == null) return null;
            Object exp = claims.get("exp");
            if (!(exp instanceof Number) || ((Number) exp).longValue() * 1000L < System.currentTimeMillis() - 5000L) {
                return null;
            }
            Token t = new Token();
            t.kid = h.getKeyID();
            t.claims = claims;
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    /** Compact JWE to the app's public key whose payload is {"data": data}, as the app reads replies. */
    public static String encryptForApp(RSAPublicKey appKey, JSONObject data) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("data", data);
        JWEHeader header = new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256CBC_HS512)
                .contentType("JWE").build();
        JWEObject jwe = new JWEObject(header, new Payload(payload.toJSONString()));
        jwe.encrypt(new RSAEncrypter(appKey));
        return jwe.serialize();
    }

    public static String sha256Base64(byte[] in) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(in));
    }

    /** HOTP (RFC 4226, HMAC-SHA1, dynamic truncation) of a Base32 secret, with this many digits. */
    public static String hotp(String base32Secret, long counter, int digits) throws Exception {
        byte[] c = new byte[8];
        for (int i = 7; i >= 0; i--) {
            c[i] = (byte) (counter & 0xFF);
            counter >>= 8;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(base32Decode(base32Secret), "RAW"));
        byte[] hash = mac.doFinal(c);
        int off = hash[hash.length - 1] & 0xF;
        int bin = ((hash[off] & 0x7F) << 24) | ((hash[off + 1] & 0xFF) << 16) | ((hash[off + 2] & 0xFF) << 8) | (hash[off + 3] & 0xFF);
        StringBuilder s = new StringBuilder(Integer.toString(bin % (int) Math.pow(10, digits)));
        while (s.length() < digits) s.insert(0, '0');
        return s.toString();
    }

    public static final String B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Output carries no '=' padding, unlike standard RFC 4648 Base32: for example, a 20-byte
     * secret gives exactly 32 characters, and a 1-byte input gives 2 characters where the standard
     * form would add six '=' signs.
     */
    public static String base32Encode(byte[] in) {
        StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : in) {
            buffer = (buffer << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                out.append(B32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) out.append(B32.charAt((buffer << (5 - bits)) & 31));
        return out.toString();
    }

    /**
     * Lower case is accepted, and any character outside the alphabet, including '=' padding,
     * spaces or '-', is skipped silently rather than rejected as a strict RFC 4648 decoder would.
     * Leftover bits under 8 at the end are dropped.
     */
    public static byte[] base32Decode(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char ch : s.toUpperCase().toCharArray()) {
            int v = B32.indexOf(ch);
            if (v < 0) continue;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xFF);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }

    public static String randomBase32(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return base32Encode(b);
    }

    public static JSONObject parseJson(String s) {
        Object o = JSONValue.parse(s);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public static String quote(String s) {
        return "\"" + JSONValue.escape(s) + "\"";
    }
}
