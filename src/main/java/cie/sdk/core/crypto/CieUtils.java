package cie.sdk.core.crypto;

import app.cie.model.CieCard;
import cie.sdk.core.model.ApduRecord;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto of the CIE reader: parsing of the public data, the Diffie-Hellman key agreement, and
 * ISO 7816-4 secure messaging (two-key 3DES in CBC mode with a zero IV, ISO 9797-1 padding
 * method 2, retail MAC with an 8-byte send sequence counter).
 */
public class CieUtils {

    /** Send sequence counter of the secure messaging; incremented before each command and response. */
    public static BigInteger counter = BigInteger.ZERO;

    private static final SecureRandom RANDOM = new SecureRandom();

    public CieUtils() {
    }

    // ---------------------------------------------------------------- public data

    /**
     * Joins the data read after each SELECT of the opening exchange and stores, by file id: 1001
     * service id (ASCII), 1002 serial number (hex), 1004 DAPP public key (modulus hex, exponent
     * decimal), 1005 internal authentication public key (hex DER).
     */
    public static void parseRecords(Vector<ApduRecord> records, CieCard card) {
        Map<String, StringBuilder> files = new LinkedHashMap<>();
        for (ApduRecord record : records) {
            if (record.apdu.startsWith("00A4")) {
                continue;
            }
            String select = record.selectApdu == null ? "" : record.selectApdu;
            String fileId = select.length() >= 4 ? select.substring(select.length() - 4) : select;
            StringBuilder data = files.get(fileId);
            if (data == null) {
                data = new StringBuilder();
                files.put(fileId, data);
            }
            data.append(record.getData());
        }
        if (files.containsKey("1001")) {
            card.serviceId = new String(hex(files.get("1001").toString())).trim();
        }
        if (files.containsKey("1002")) {
            card.serialNumber = files.get("1002").toString();
        }
        if (files.containsKey("1004")) {
            byte[] der = hex(files.get("1004").toString());
            BigInteger[] key = parseRsaPublicKey(der);
            if (key != null) {
                card.modulus = key[0].toString(16);
                card.publicExponent = key[1].toString(10);
            }
        }
        if (files.containsKey("1005")) {
            card.publicKey = files.get("1005").toString();
        }
    }

    /** DER RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER } -> {n, e}. */
    private static BigInteger[] parseRsaPublicKey(byte[] der) {
        try {
            int[] pos = {0};
            if ((der[pos[0]++] & 0xFF) != 0x30) {
                return null;
            }
            readLength(der, pos);
            BigInteger[] out = new BigInteger[2];
            for (int i = 0; i < 2; i++) {
                if ((der[pos[0]++] & 0xFF) != 0x02) {
                    return null;
                }
                int len = readLength(der, pos);
                out[i] = new BigInteger(1, Arrays.copyOfRange(der, pos[0], pos[0] + len));
                pos[0] += len;
            }
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- Diffie-Hellman

    public static void setDhG(String response, CieCard card) {
        card.dhG = toHex(findValue(hex(response), 0x97));
    }

    public static void setDhP(String response, CieCard card) {
        card.dhP = toHex(findValue(hex(response), 0x98));
    }

    /** NXP chips put a leading zero byte before Q; it is dropped. */
    public static void setDhQ(String response, CieCard card, boolean isNxpAtr) {
        byte[] q = findValue(hex(response), 0x99);
        if (isNxpAtr) {
            int start = 0;
            while (start < q.length - 1 && q[start] == 0) {
                start++;
            }
            q = Arrays.copyOfRange(q, start, q.length);
        }
        card.dhQ = toHex(q);
    }

    /**
     * Picks a private value below Q and computes the public value G^x mod P, as many bytes as P.
     */
    public static void initSecureSession(CieCard card, CieSecureSession session) {
        BigInteger g = new BigInteger(card.dhG, 16);
        BigInteger p = new BigInteger(card.dhP, 16);
        BigInteger q = new BigInteger(card.dhQ, 16);
        BigInteger x;
        do {
            x = new BigInteger(q.bitLength(), RANDOM);
        } while (x.signum() == 0 || x.compareTo(q) >= 0);
        session.privateKey = x;
        card.dhPublicKey = fixedLength(g.modPow(x, p), (card.dhP.length() + 1) / 2);
    }

    /** Stores the card's public value and the shared secret (card public ^ x mod P). */
    public static void setSharedKey(CieCard card, byte[] iccPublicKey, CieSecureSession session) {
        BigInteger p = new BigInteger(card.dhP, 16);
        card.dhIccPublicKey = iccPublicKey;
        BigInteger secret = new BigInteger(1, iccPublicKey).modPow(session.privateKey, p);
        card.sharedSecret = fixedLength(secret, (card.dhP.length() + 1) / 2);
    }

    /**
     * Session keys from the shared secret: K = first 16 bytes of SHA-256(secret || 00000001) for
     * encryption and of SHA-256(secret || 00000002) for the MAC; the counter starts at 1.
     */
    public static void computeSharedKey(CieCard card) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(card.sharedSecret);
        sha.update(new byte[]{0, 0, 0, 1});
        card.sessionKey = Arrays.copyOf(sha.digest(), 16);
        sha.update(card.sharedSecret);
        sha.update(new byte[]{0, 0, 0, 2});
        card.macKey = Arrays.copyOf(sha.digest(), 16);
        counter = BigInteger.ONE;
    }

    // ---------------------------------------------------------------- secure messaging

    /**
     * Wraps a command in secure messaging: header with CLA | 0x0C, data encrypted in DO 87,
     * expected length in DO 97 (when not 0), MAC in DO 8E, and Le 00. Returns the APDU in hex.
     */
    public static String buildApdu(CieCard card, String command, String data, byte expectedLength) throws Exception {
        byte[] header = hex(command);
        header[0] = (byte) (header[0] | 0x0C);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] plain = hex(data);
        if (plain.length > 0) {
            byte[] encrypted = tripleDes(Cipher.ENCRYPT_MODE, card.sessionKey, pad(plain));
            byte[] value = new byte[encrypted.length + 1];
            value[0] = 0x01;
            System.arraycopy(encrypted, 0, value, 1, encrypted.length);
            writeTlv(body, 0x87, value);
        }
        if (expectedLength != 0) {
            writeTlv(body, 0x97, new byte[]{expectedLength});
        }

        counter = counter.add(BigInteger.ONE);
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.write(fixedLength(counter, 8));
        macInput.write(pad(header));
        macInput.write(body.toByteArray());
        byte[] mac = retailMac(card.macKey, pad(macInput.toByteArray()));
        writeTlv(body, 0x8E, mac);
        // The answer to this command takes the next counter value.
        counter = counter.add(BigInteger.ONE);

        byte[] bodyBytes = body.toByteArray();
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.write(header);
        apdu.write(bodyBytes.length);
        apdu.write(bodyBytes);
        apdu.write(0x00);
        return toHex(apdu.toByteArray());
    }

    /** The cryptogram of DO 87 (or DO 85) of a secure messaging answer, without the padding indicator. */
    public static byte[] encodeChallenge(byte[] response) {
        return cryptogram(response);
    }

    /** Same as encodeChallenge, for the chunks of the certificate. */
    public static byte[] parseResponse(byte[] response) {
        return cryptogram(response);
    }

    /** Decrypts with the session key (hex) and removes the padding; returns hex. */
    public static String decryptWithKey(byte[] data, String hexKey) throws Exception {
        byte[] plain = tripleDes(Cipher.DECRYPT_MODE, hex(hexKey), data);
        return toHex(unpad(plain));
    }

    // ---------------------------------------------------------------- helpers

    /** {@code length} random hex digits. */
    public static String randomHex(int length) {
        byte[] bytes = new byte[(length + 1) / 2];
        RANDOM.nextBytes(bytes);
        return toHex(bytes).substring(0, length);
    }

    /** SHA-256 of the bytes the hex stands for, as hex. */
    public static String hashHex(String hexData) throws Exception {
        return toHex(MessageDigest.getInstance("SHA-256").digest(hex(hexData)));
    }

    private static byte[] cryptogram(byte[] response) {
        int[] pos = {0};
        try {
            while (pos[0] < response.length) {
                int tag = response[pos[0]++] & 0xFF;
                int len = readLength(response, pos);
                if (pos[0] + len > response.length) {
                    break;
                }
                if (tag == 0x87) {
                    return Arrays.copyOfRange(response, pos[0] + 1, pos[0] + len);
                }
                if (tag == 0x85) {
                    return Arrays.copyOfRange(response, pos[0], pos[0] + len);
                }
                pos[0] += len;
            }
        } catch (RuntimeException e) {
            // not a secure messaging answer
        }
        return new byte[0];
    }

    /** Value of the first primitive tag {@code wanted} in BER-TLV data (constructed ones are entered); the data itself if absent. */
    private static byte[] findValue(byte[] data, int wanted) {
        byte[] found = findIn(data, 0, data.length, wanted);
        return found != null ? found : data;
    }

    private static byte[] findIn(byte[] data, int from, int to, int wanted) {
        int[] pos = {from};
        try {
            while (pos[0] < to) {
                int first = data[pos[0]++] & 0xFF;
                int tag = first;
                if ((first & 0x1F) == 0x1F) {
                    int b;
                    do {
                        b = data[pos[0]++] & 0xFF;
                        tag = (tag << 8) | b;
                    } while ((b & 0x80) != 0);
                }
                int len = readLength(data, pos);
                if (pos[0] + len > to) {
                    return null;
                }
                if (tag == wanted) {
                    return Arrays.copyOfRange(data, pos[0], pos[0] + len);
                }
                if ((first & 0x20) != 0) {
                    byte[] inner = findIn(data, pos[0], pos[0] + len, wanted);
                    if (inner != null) {
                        return inner;
                    }
                }
                pos[0] += len;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    private static int readLength(byte[] data, int[] pos) {
        int first = data[pos[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        int len = 0;
        for (int i = 0; i < count; i++) {
            len = (len << 8) | (data[pos[0]++] & 0xFF);
        }
        return len;
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length < 0x100) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length & 0xFF);
        }
        out.write(value, 0, value.length);
    }

    /** ISO 9797-1 padding method 2: 0x80 then zeros up to a multiple of 8. */
    private static byte[] pad(byte[] data) {
        int length = (data.length / 8 + 1) * 8;
        byte[] out = Arrays.copyOf(data, length);
        out[data.length] = (byte) 0x80;
        return out;
    }

    private static byte[] unpad(byte[] data) {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0) {
            i--;
        }
        if (i >= 0 && (data[i] & 0xFF) == 0x80) {
            return Arrays.copyOf(data, i);
        }
        return data;
    }

    private static byte[] tripleDes(int mode, byte[] key16, byte[] data) throws Exception {
        byte[] key24 = new byte[24];
        System.arraycopy(key16, 0, key24, 0, 16);
        System.arraycopy(key16, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC) over padded data. */
    private static byte[] retailMac(byte[] key16, byte[] paddedData) throws Exception {
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key16, 0, 8), "DES"), new IvParameterSpec(new byte[8]));
        byte[] cbc = des.doFinal(paddedData);
        byte[] last = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
        Cipher single = Cipher.getInstance("DES/ECB/NoPadding");
        single.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key16, 8, 16), "DES"));
        last = single.doFinal(last);
        single.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key16, 0, 8), "DES"));
        return single.doFinal(last);
    }

    private static byte[] fixedLength(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        if (raw.length == length) {
            return raw;
        }
        byte[] out = new byte[length];
        if (raw.length > length) {
            System.arraycopy(raw, raw.length - length, out, 0, length);
        } else {
            System.arraycopy(raw, 0, out, length - raw.length, raw.length);
        }
        return out;
    }

    private static byte[] hex(String s) {
        if (s == null) {
            return new byte[0];
        }
        int n = s.length() / 2;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
