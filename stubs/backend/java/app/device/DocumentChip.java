// Stand-in for the contactless chip of an identity document (a device), for runs under Robolectric (test sources):
// a document made for the run, whose LDS files (EF.COM, EF.SOD, DG1, DG2) are built with the served jmrtd classes
// and which answers the reader's commands as an ICAO 9303 chip with Basic Access Control does: SELECT of the
// eMRTD application, GET CHALLENGE, MUTUAL AUTHENTICATE with the keys derived from the MRZ (document number,
// birth and expiry dates), then secure messaging (3DES, retail MAC, send sequence counter) for SELECT FILE and
// READ BINARY. Wrong access keys get 6300, files read before BAC 6982. Hold it to the phone with present() (the
// NFC reader then gets its tag) and IsoDepChipShadow carries the reader's APDUs to it.
package app.device;

import android.nfc.Tag;
import android.os.Bundle;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.jmrtd.Util;
import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;


public final class DocumentChip {

    /** The document held to the phone's reader, or null. */
    public static volatile DocumentChip inField;

    static final byte[] MRTD_AID = {(byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};
    static final int ISO_DEP = 3; // android.nfc.tech.TagTechnology.ISO_DEP

    public final MRZInfo mrz;
    /** File identifier -> file content. */
    public final Map<Integer, byte[]> files = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final byte[] accessSeed;

    private boolean appletSelected;
    private byte[] rndIcc;
    private byte[] ksEnc;
    private byte[] ksMac;
    private long ssc;
    private byte[] selected;

    private DocumentChip(MRZInfo mrz) throws Exception {
        this.mrz = mrz;
        accessSeed = Util.computeKeySeed(mrz.getDocumentNumber(), mrz.getDateOfBirth(), mrz.getDateOfExpiry(), "SHA-1", true);
    }

    /** A passport chip for this MRZ, with the holder's photo (JPEG) in DG2 and a signed EF.SOD. */
    public static DocumentChip passport(MRZInfo mrz, byte[] photoJpeg, int photoWidth, int photoHeight) throws Exception {
        DocumentChip chip = new DocumentChip(mrz);
        byte[] dg1 = new DG1File(mrz).getEncoded();
        FaceImageInfo face = new FaceImageInfo(mrz.getGender(), FaceImageInfo.EyeColor.UNSPECIFIED, 0,
                FaceImageInfo.HAIR_COLOR_UNSPECIFIED, FaceImageInfo.EXPRESSION_UNSPECIFIED, new int[3], new int[3],
                FaceImageInfo.FACE_IMAGE_TYPE_BASIC, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24, FaceImageInfo.SOURCE_TYPE_UNSPECIFIED,
                0, 0, new FaceImageInfo.FeaturePoint[0], photoWidth, photoHeight,
                new ByteArrayInputStream(photoJpeg), photoJpeg.length, FaceImageInfo.IMAGE_DATA_TYPE_JPEG);
        byte[] dg2 = new DG2File(Collections.singletonList(new FaceInfo(Collections.singletonList(face)))).getEncoded();
        // EF.COM lists only DG1 and DG2, and the file map gets no DG14, DG15 or EF.CardAccess. So
        // unlike many issued passports, this chip offers no Active Authentication, no Chip
        // Authentication and no PACE; only BAC works.
        byte[] com = new COMFile("1.7", "4.0.0", new int[] {LDSFile.EF_DG1_TAG, LDSFile.EF_DG2_TAG}).getEncoded();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair signer = generator.generateKeyPair();
        Map<Integer, byte[]> hashes = new TreeMap<>();
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        hashes.put(1, sha256.digest(dg1));
        hashes.put(2, sha256.digest(dg2));
        // The document signer key pair and certificate are made new for each chip, and the
        // certificate is self-signed. On an issued document the certificate is signed by the
        // issuing state's country signing CA, so checking that chain fails against this chip.
        byte[] sod = securityObject(hashes, signer, documentSigner(signer, mrz.getIssuingState()));

        chip.files.put(0x011E, com);
        chip.files.put(0x011D, sod);
        chip.files.put(0x0101, dg1);
        chip.files.put(0x0102, dg2);
        return chip;
    }

    /** A self-signed document signer certificate of the issuing state, valid for a year. */
    static X509Certificate documentSigner(KeyPair keys, String state) throws Exception {
        X500Name name = new X500Name("CN=Document Signer, C=" + (state.length() == 3 ? state.substring(0, 2) : state));
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()),
                new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 365L * 86400000L),
                name, keys.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /**
     * EF.SOD: the LDS security object (the data groups' SHA-256 hashes) in CMS signed data, signed by the
     * document signer whose certificate it carries, under the file's tag 77.
     */
    static byte[] securityObject(Map<Integer, byte[]> hashes, KeyPair signer, X509Certificate certificate) throws Exception {
        DataGroupHash[] groups = new DataGroupHash[hashes.size()];
        int i = 0;
        for (Map.Entry<Integer, byte[]> e : hashes.entrySet()) {
            groups[i++] = new DataGroupHash(e.getKey(), new DEROctetString(e.getValue()));
        }
        LDSSecurityObject lds = new LDSSecurityObject(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), groups);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate()), certificate));
        generator.addCertificate(new JcaX509CertificateHolder(certificate));
        CMSSignedData signed = generator.generate(new CMSProcessableByteArray(ICAOObjectIdentifiers.id_icao_ldsSecurityObject,
                lds.getEncoded(ASN1Encoding.DER)), true);
        return tlv(LDSFile.EF_SOD_TAG, signed.toASN1Structure().getEncoded(ASN1Encoding.DER));
    }

    /** Holds the document to the phone: the chip resets and its tag (ISO-DEP) is what the reader finds. */
    public Tag present() {
        synchronized (this) {
            appletSelected = false;
            ksEnc = null;
            selected = null;
        }
        inField = this;
        byte[] id = new byte[4];
        random.nextBytes(id);
        // The tag is a Robolectric mock tag whose ISO-DEP extras bundle is empty.
        // IsoDep.getHistoricalBytes and getHiLayerResponse on it therefore return null, unlike a
        // tag from a real card, which carries one of them.
        return ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ReflectionHelpers.ClassParameter.from(byte[].class, id),
                ReflectionHelpers.ClassParameter.from(int[].class, new int[] {ISO_DEP}),
                ReflectionHelpers.ClassParameter.from(Bundle[].class, new Bundle[] {new Bundle()}),
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    /** One command APDU in, its response APDU (data and status word) out. */
    public synchronized byte[] transceive(byte[] apdu) throws Exception {
        if (apdu.length < 4) {
            return sw(0x6700);
        }
        if ((apdu[0] & 0x0C) == 0x0C) {
            return secure(apdu);
        }
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        byte[] data = commandData(apdu);
        if (ins == 0xA4 && p1 == 0x04) {
            appletSelected = Arrays.equals(data, MRTD_AID);
            ksEnc = null;
            return sw(appletSelected ? 0x9000 : 0x6A82);
        }
        if (!appletSelected) {
            // Before the eMRTD application is selected, every other command gets 6985, so nothing
            // in the master file can be read. An issued chip that offers PACE answers reads of
            // EF.CardAccess there.
            return sw(0x6985);
        }
        if (ins == 0x84) {
            rndIcc = new byte[8];
            random.nextBytes(rndIcc);
            return concat(rndIcc, sw(0x9000));
        }
        if (ins == 0x82) {
            return mutualAuthenticate(data);
        }
        if (ins == 0xA4 || ins == 0xB0 || ins == 0xB1) {
            return sw(0x6982);
        }
        return sw(0x6D00);
    }

    private byte[] mutualAuthenticate(byte[] data) throws Exception {
        byte[] kEnc = derive(accessSeed, 1);
        byte[] kMac = derive(accessSeed, 2);
        if (rndIcc == null || data == null || data.length != 40
                || !Arrays.equals(mac(kMac, Arrays.copyOfRange(data, 0, 32)), Arrays.copyOfRange(data, 32, 40))) {
            rndIcc = null;
            return sw(0x6300);
        }
        byte[] s = des3(kEnc, Arrays.copyOfRange(data, 0, 32), false);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIcc)) {
            rndIcc = null;
            return sw(0x6300);
        }
        byte[] rndIfd = Arrays.copyOfRange(s, 0, 8);
        byte[] kIfd = Arrays.copyOfRange(s, 16, 32);
        byte[] kIcc = new byte[16];
        random.nextBytes(kIcc);
        byte[] eIcc = des3(kEnc, concat(rndIcc, rndIfd, kIcc), true);
        byte[] response = concat(eIcc, mac(kMac, eIcc));
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (kIfd[i] ^ kIcc[i]);
        }
        ksEnc = derive(seed, 1);
        ksMac = derive(seed, 2);
        ssc = Util.computeSendSequenceCounter(rndIcc, rndIfd);
        rndIcc = null;
        return concat(response, sw(0x9000));
    }

    /** A command under secure messaging: check the MAC, decrypt, run it, and protect the response. */
    private byte[] secure(byte[] apdu) throws Exception {
        if (ksEnc == null) {
            return sw(0x6988);
        }
        byte[] body = commandData(apdu);
        Map<Integer, byte[]> objects = tlvs(body == null ? new byte[0] : body);
        byte[] cc = objects.get(0x8E);
        ssc++;
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.write(pad(new byte[] {apdu[0], apdu[1], apdu[2], apdu[3]}));
        if (objects.containsKey(0x87)) macInput.write(tlv(0x87, objects.get(0x87)));
        if (objects.containsKey(0x97)) macInput.write(tlv(0x97, objects.get(0x97)));
        if (cc == null || !Arrays.equals(mac(ksMac, concat(counter(), macInput.toByteArray())), cc)) {
            ksEnc = null;
            return sw(0x6988);
        }
        byte[] data = null;
        if (objects.containsKey(0x87)) {
            byte[] enc = objects.get(0x87);
            data = unpad(des3(ksEnc, Arrays.copyOfRange(enc, 1, enc.length), false));
        }
        int le = objects.containsKey(0x97) ? objects.get(0x97)[0] & 0xFF : -1;
        if (le == 0) le = 256;

        int status;
        byte[] out = new byte[0];
        int ins = apdu[1] & 0xFF;
        int p1 = apdu[2] & 0xFF;
        int p2 = apdu[3] & 0xFF;
        if (ins == 0xA4) {
            Integer fid = data != null && data.length == 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : null;
            selected = fid == null ? null : files.get(fid);
            status = selected != null ? 0x9000 : 0x6A82;
        } else if (ins == 0xB0) {
            int offset;
            if ((p1 & 0x80) != 0) {
                selected = files.get(0x0100 | (p1 & 0x1F)); // short file identifier n is file 01 0n (EF.COM 1E)
                offset = p2;
            } else {
                offset = (p1 << 8) | p2;
            }
            if (selected == null) {
                status = 0x6986;
            } else if (offset > selected.length) {
                status = 0x6B00;
            } else {
                out = Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + Math.max(le, 0)));
                status = 0x9000;
            }
        } else {
            // Under secure messaging only SELECT FILE and the even READ BINARY (B0) are served,
            // and B0 offsets stop at 7FFF. The odd-instruction READ BINARY (B1), which a reader
            // needs for offsets beyond that on larger files, gets 6D00 inside DO99.
            status = 0x6D00;
        }

        ssc++;
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        if (out.length > 0) {
            response.write(tlv(0x87, concat(new byte[] {0x01}, des3(ksEnc, pad(out), true))));
        }
        response.write(tlv(0x99, new byte[] {(byte) (status >> 8), (byte) status}));
        byte[] protectedData = response.toByteArray();
        response.write(tlv(0x8E, mac(ksMac, concat(counter(), protectedData))));
        response.write(sw(0x9000));
        return response.toByteArray();
    }

    private byte[] counter() {
        byte[] c = new byte[8];
        long v = ssc;
        for (int i = 7; i >= 0; i--) {
            c[i] = (byte) v;
            v >>>= 8;
        }
        return c;
    }

    /** The data field of a command APDU (short or extended length), or null. */
    static byte[] commandData(byte[] apdu) {
        if (apdu.length <= 5) {
            return null;
        }
        int lc = apdu[4] & 0xFF;
        int start = 5;
        if (lc == 0 && apdu.length > 7) {
            lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            start = 7;
        }
        return start + lc <= apdu.length ? Arrays.copyOfRange(apdu, start, start + lc) : null;
    }

    static Map<Integer, byte[]> tlvs(byte[] data) {
        Map<Integer, byte[]> out = new LinkedHashMap<>();
        int i = 0;
        while (i + 1 < data.length) {
            int tag = data[i++] & 0xFF;
            int len = data[i++] & 0xFF;
            if (len == 0x81) {
                len = data[i++] & 0xFF;
            } else if (len == 0x82) {
                len = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
                i += 2;
            }
            out.put(tag, Arrays.copyOfRange(data, i, Math.min(data.length, i + len)));
            i += len;
        }
        return out;
    }

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length < 0x100) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** The 3DES key of a key seed: SHA-1 of the seed and a counter (1 encryption, 2 MAC), 16 bytes. */
    static byte[] derive(byte[] seed, int counter) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(seed);
        sha1.update(new byte[] {0, 0, 0, (byte) counter});
        return Arrays.copyOf(sha1.digest(), 16);
    }

    static byte[] des3(byte[] key, byte[] data, boolean encrypt) {
        BlockCipher cbc = new CBCBlockCipher(new DESedeEngine());
        cbc.init(encrypt, new ParametersWithIV(new KeyParameter(key), new byte[8]));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 8) {
            cbc.processBlock(data, i, out, i);
        }
        return out;
    }

    /** ISO 9797-1 MAC algorithm 3 (retail MAC) with padding method 2. */
    static byte[] mac(byte[] key, byte[] data) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(key));
        byte[] padded = pad(data);
        mac.update(padded, 0, padded.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    static byte[] pad(byte[] data) {
        byte[] out = new byte[(data.length / 8 + 1) * 8];
        System.arraycopy(data, 0, out, 0, data.length);
        out[data.length] = (byte) 0x80;
        return out;
    }

    static byte[] unpad(byte[] data) {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0) i--;
        return i >= 0 && data[i] == (byte) 0x80 ? Arrays.copyOf(data, i) : data;
    }

    static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
