/*
 * Static utilities built on Nimbus JOSE and Spongy Castle: RSA key generation, SHA-256,
 * self-signed certificates, JWT claim maps, and RSA-OAEP-256 JWE encryption and decryption, plus
 * device profiling helpers. A static initializer registers the Spongy Castle provider first, and
 * each "SC" lookup below depends on it. encryptJwe writes the alg, enc and cty values that
 * decryptJwe checks before decrypting, so a token made with an X.509 public key opens with the
 * matching PKCS#8 private key when its payload is a JSON object with a data member.
 * getUniqueDeviceId reads and writes a private SharedPreferences file named sharedUnique, so later
 * calls reuse the stored base id. Several methods return null on failure, while decryptJwe and
 * createSelfSignedCertificate rethrow.
 */
package app.jwt.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import encoding.otp.Otp;
import jwt.claims.JwtClaims;

import app.config.DeviceInfo;
import app.config.KeyPair2;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.syroto.mobile.android.xkey.store.SecureProxy;
import org.json.JSONObject;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.x509.X509V3CertificateGenerator;

/**
 * JWE, key, certificate and device helpers.
 */
public class JweHelper {

	// add Spongy Castle apis
	static {

		// Inserted at position 1 so it takes precedence; the "SC" provider name used by each key,
		// digest and certificate call here resolves only after this runs, once at class load.
		Security.insertProviderAt(new org.spongycastle.jce.provider.BouncyCastleProvider(), 1);

	}

	/**
	 * generate random bytes from a UUID string
	 */
	public final static byte[] randomUuidBytes() {
		// The canonical UUID text is 36 ASCII characters of hex digits and hyphens, so the result
		// is 36 bytes from a fresh random UUID.
		return UUID.randomUUID().toString().getBytes();
	}

	/**
	 * generate an RSA keypair, null on failure
	 */
	public final static KeyPair generateRsaKeyPair() {

		try {

			// 2048-bit RSA from the Spongy Castle provider; any failure is caught below and yields
			// null, so callers must check the result.
			final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SC");
			kpg.initialize(2048, new SecureRandom());
			final KeyPair k = kpg.generateKeyPair();

			final PrivateKey pvt = k.getPrivate();

			final PublicKey pub = k.getPublic();

			return new KeyPair(pub, pvt);

		} catch (final Exception rb) {

			return null;

		}
	}

	/**
	 * SHA-256 hash of the given content, null on failure
	 * 
	 * @param pk
	 */
	public final static byte[] sha256(final byte[] pk) {

		byte[] digest = null;
		try {
			// Any exception here, a null input included, leaves digest null and that null is
			// returned; on success the result is 32 bytes.
			final MessageDigest md = MessageDigest.getInstance("SHA-256", "SC");
			md.update(pk);
			digest = md.digest();
		} catch (final Exception rb) {

		}

		return digest;
	}

	/**
	 * encode a string, null on failure
	 * 
	 * @param rawString
	 */
	public final static String encodeWithRadix(final String rawString, final int offset) {

		// Any exception, including one from Otp, yields null rather than propagating.
		try {
			final Otp kx = new Otp();
			// The last three arguments are fixed at 8, false and 16; only the text and offset vary
			// per call.
			return kx.generate(rawString, offset, 8, false, 16);
		} catch (final Exception rb) {
			return null;
		}
	}

	/**
	 * Returns its argument unchanged, null included.
	 */
	public final static String echo(final String me) {
		return me;
	}

	/**
	 * decrypt a JWE and return its "data" object
	 * 
	 * @param jwt
	 * @param p PKCS#8 encoded RSA private key
	 * @throws Exception
	 */
	public final static JSONObject decryptJwe(final String jwt, final byte[] p) throws Exception {

		try {

			// Surrounding whitespace is trimmed before the dots are located, so a token read with
			// a trailing newline still splits correctly.
			final String s = jwt.trim();

			int i = s.indexOf(".");

			if (i == -1)
				throw new ParseException("Invalid serialized unsecured/JWS/JWE object: Missing part delimiters", 0);

			// p1, p2, then p3 and i hold the positions of the first through fourth dots; for
			// "a.b.c.d.e" they are 1, 3, 5 and 7, giving parts a, b, c, d and e.
			final int p1 = i;

			i = s.indexOf(".", p1 + 1);

			if (i == -1)
				throw new ParseException("Invalid serialized unsecured/JWS/JWE object: Missing second delimiter", 0);

			final int p2 = i;

			i = s.indexOf(".", p2 + 1);

			final Base64URL[] parts;

			// With only two dots a three-part array is built, which the length check below
			// rejects, so only five-part compact forms get past it.
			if (i == -1) {
				parts = new Base64URL[] { new Base64URL(s.substring(0, p1)),
						new Base64URL(s.substring(p1 + 1, p2)), new Base64URL(s.substring(p2 + 1)) };
			} else {
				final int p3 = i;
				i = s.indexOf(".", p3 + 1);
				if (i == -1)
					throw new ParseException("Invalid serialized JWE object: Missing fourth delimiter", 0);
				// A fifth dot, as in a six-part string, is rejected here.
				if (i != -1 && s.indexOf(".", i + 1) != -1)
					throw new ParseException("Invalid serialized unsecured/JWS/JWE object: Too many part delimiters", 0);

				parts = new Base64URL[] { new Base64URL(s.substring(0, p1)),
						new Base64URL(s.substring(p1 + 1, p2)), new Base64URL(s.substring(p2 + 1, p3)),
						new Base64URL(s.substring(p3 + 1, i)), new Base64URL(s.substring(i + 1)) };
			}

			if (parts.length != 5)
				throw new ParseException("Unexpected number of Base64URL parts, must be five", 0);

			final JWEObject jweObject = new JWEObject(parts[0], parts[1], parts[2], parts[3], parts[4]);

			// The key bytes must be a PKCS#8 RSA key; a malformed encoding throws and reaches the
			// caller.
			final KeyFactory kf = KeyFactory.getInstance("RSA", "SC");

			final PrivateKey pvt = kf.generatePrivate(new PKCS8EncodedKeySpec(p));

			final RSADecrypter dec = new RSADecrypter(pvt);

			// check header
			final String json = jweObject.getHeader().toBase64URL().decodeToString();

			final JSONObject jo = new JSONObject(json);
			// Fields come from the decoded protected header; a missing cty, enc or alg makes
			// getString throw before any decryption is attempted.
			final String ct = jo.getString("cty");
			final String enc = jo.getString("enc");
			final String alg = jo.getString("alg");

			// cty must be exactly "JWE", the value encryptJwe writes.
			if (!"JWE".equals(ct))
				throw new Exception("JWT EXPIRED OR NOT VALID TIME!");

			// enc only has to contain A256CBC, so "A256CBC-HS512" from encryptJwe passes.
			if (!enc.contains("A256CBC"))
				throw new Exception("ENCRYPTION METHOD NOT VALID!");

			if (!"RSA-OAEP-256".equals(alg))
				throw new Exception("ENCRYPTION ALGORITHM NOT VALID!");

			// Decryption runs only after all three header checks pass; a wrong key or altered
			// token makes decrypt throw.
			jweObject.decrypt(dec); // decrypt

			// payload as JSON, parsed from its string form when not already held
			final Payload payload = jweObject.getPayload();
			// Falls back to parsing the payload text. If that also fails, the parse error is
			// thrown to the caller.
			net.minidev.json.JSONObject cs = payload.toJSONObject();
			if (cs == null) {
				final String text = payload.toString();
				if (text != null) {
					try {
						cs = JSONObjectUtils.parse(text);
					} catch (final ParseException pe) {
						throw pe;
					}
				}
			}
			// Get the message
			final String msg = cs.toJSONString();
			// The minidev object is reserialized and reparsed into an org.json object; the payload
			// must hold a "data" object member, otherwise getJSONObject throws.
			final JSONObject jomsg = new JSONObject(msg);

			final JSONObject res = jomsg.getJSONObject("data");

			return res;

		} catch (final Exception rb) {
			// Each failure is rethrown unchanged, unlike the helpers that return null.
			throw rb;
		}

	}

	/**
	 * Creates a self-signed X.509 certificate.
	 * 
	 * 
	 * @param subjId     the subject key identifier extension value.
	 * @param commonName the common name field, e.g. application name.
	 * @return the self-signed certificate.
	 * @throws Exception
	 */
	public final static X509Certificate createSelfSignedCertificate(final byte[] subjId, final String commonName)
			throws Exception {

		try {
			final X509V3CertificateGenerator cert_gen = new X509V3CertificateGenerator();

			// generate an RSA keypair
			final KeyPair key = JweHelper.generateRsaKeyPair();

			// Validity starts now and ends 30 years later by the default calendar.
			final Calendar startDate = Calendar.getInstance();
			final Calendar endDate = Calendar.getInstance();
			endDate.add(Calendar.YEAR, 30);

			// build the certificate

			cert_gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));

			// Issuer and subject carry the same CN, which makes the certificate self-signed; a
			// commonName that X500Principal cannot parse makes it throw.
			cert_gen.setIssuerDN(new X500Principal("CN=" + commonName));
			cert_gen.setNotBefore(startDate.getTime());
			cert_gen.setNotAfter(endDate.getTime());
			cert_gen.setSubjectDN(new X500Principal("CN=" + commonName));
			// A fresh key pair is made per call: its public half goes into the certificate and its
			// private half signs it below, and only the certificate is returned. A null pair from
			// generateRsaKeyPair throws here and is rethrown.
			cert_gen.setPublicKey(key.getPublic());
			cert_gen.setSignatureAlgorithm("SHA256WithRSAEncryption");

			// add extensions
			cert_gen.addExtension(Extension.subjectKeyIdentifier.getId(), false, subjId);

			// create the certificate
			final X509Certificate cert = cert_gen.generateX509Certificate(key.getPrivate(), "SC");

			return cert;

		} catch (final Exception rb) {
			throw rb;
		}
	}

	/**
	 * generate claims for a jwt payload, null on failure
	 * 
	 * @param issuer
	 * @param sub
	 * @param jti
	 * @param mClaims
	 * @param mStringClaims
	 */
	public final static JwtClaims createJwtClaims(final String issuer, final String sub, final String jti,
			final Map<String, Map<String, Object>> mClaims, final Map<String, String> mStringClaims) throws Exception {

		try {

			// Locale.ITALY does not change the instant, since getTimeInMillis counts milliseconds
			// since the epoch, so iat is simply now.
			long iat = Calendar.getInstance(Locale.ITALY).getTimeInMillis();

			// exp = 60sec
			final Calendar c = Calendar.getInstance(Locale.ITALY);
			// Expiry is 60 seconds after c was created, for example iat 1,000,000 ms gives exp
			// about 1,060,000 ms; nbf equals iat.
			c.add(Calendar.SECOND, 60);

			final long exp = c.getTimeInMillis();

			final Date expdate = new Date(exp);
			final Date nbfdate = new Date(iat);
			final Date iatdate = new Date(iat);

			// Insertion order is kept: the six registered claims, then mClaims, then
			// mStringClaims; a later put with the same key replaces the value, so caller claims
			// can override iss, exp and the rest, and string claims win over map claims.
			final Map<String, Object> e = new LinkedHashMap<>();

			e.put("iss", issuer);
			e.put("sub", sub);
			e.put("jti", jti);
			e.put("exp", expdate);
			e.put("nbf", nbfdate);
			e.put("iat", iatdate);

			// delivery the payload
			for (final String nm : mClaims.keySet()) {

				// mClaims must not be null; a null map throws here and the method returns null,
				// while mStringClaims may be null.
				e.put(nm, mClaims.get(nm));
			}

			if (mStringClaims != null) {
				for (final String nm : mStringClaims.keySet()) {

					e.put(nm, mStringClaims.get(nm));
				}
			}

			return new JwtClaims(e, null);
		} catch (final Exception rb) {
			// Any failure, including from the JwtClaims constructor, gives null despite the throws
			// clause.
			return null;
		}
	}

	/**
	 * Collect data information about the calling device
	 */
	public final static DeviceInfo collectDeviceInfo(final Context context) {

		final DeviceInfo inf = new DeviceInfo();

		// platform is fixed; the two Build reads below fall back to an empty string if they throw.
		inf.platform = "Android";
		String s = "";

		try {
			s = Build.VERSION.RELEASE;

		} catch (final Exception rb) {
		}

		// appVersion receives the OS release string, not the package's version.
		inf.appVersion = s;
		s = "";

		try {
			s = Build.MODEL;

		} catch (final Exception rb) {
		}

		inf.deviceModel = s;

		boolean fromSrc = false;

		// app version name
		try {

			// The package's versionName is stored in deviceId; if the lookup fails deviceId keeps
			// its default.
			final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					0);
			final String version = pInfo.versionName;
			inf.deviceId = version;
		} catch (final PackageManager.NameNotFoundException e) {
		}
		// rooted?
		final String tag = Build.TAGS;
		// Build tags containing test-keys set the flag directly and skip the file scan.
		if (tag != null && tag.contains("test-keys")) // device from source
			fromSrc = true;

		if (!fromSrc) {
			boolean found = false;

			final String[] places = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
					"/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
					"/data/local/su" };
			// The scan stops at the first listed path that exists; only existence is tested.
			for (final String where : places) {
				if (new File(where).exists()) {
					found = true;
					break;
				}
			}

			fromSrc = found;
		}

		// trusted ends up true when either the test-keys tag or any listed su file was found,
		// false otherwise.
		inf.trusted = fromSrc;

		return inf;

	}

	// build unique id with xkey
	public static String getUniqueDeviceId(final Activity parent) {

		// get shared unique
		String androidID;

		try {

			// Base id lookup order: stored uniqueID, then the SecureProxy registration public key,
			// then Settings.Secure.ANDROID_ID; an empty stored string counts as absent.
			final SharedPreferences settings = parent.getSharedPreferences("sharedUnique",
					Context.MODE_PRIVATE);

			if (settings != null) {
				// read
				androidID = settings.getString("uniqueID", "");
				if ("".equals(androidID))
					androidID = null;

			} else
				androidID = null;

			if (androidID == null || "".equals(androidID)) {

				final SecureProxy sp = new SecureProxy(parent);
				// Only a non-empty registration public key is used; it is saved as uniqueID with
				// the registration's privateKey under buildSerial, so the next call reads it from
				// preferences.
				final KeyPair2 kpp = sp.findRegistration();

				if ((kpp != null) && kpp != null && kpp.publicKey != null && !kpp.publicKey.equals("")) {
					final String pback = kpp.publicKey;

					// write
					final SharedPreferences settingRead = parent.getSharedPreferences("sharedUnique",
							Context.MODE_PRIVATE);

					final SharedPreferences.Editor sharedPreferencesEditor = settingRead.edit();
					sharedPreferencesEditor.putString("uniqueID", pback);
					sharedPreferencesEditor.putString("buildSerial", kpp.privateKey);

					sharedPreferencesEditor.commit();

					androidID = pback;

				}

			}

			if (androidID == null || "".equals(androidID)) {

				// As a last resort ANDROID_ID and Build.SERIAL are saved; a null ANDROID_ID shows
				// up as the text null in idSource.
				androidID = Settings.Secure.getString(parent.getContentResolver(), Settings.Secure.ANDROID_ID);
				final String buildSerial = android.os.Build.SERIAL;

				// write
				final SharedPreferences settingRead = parent.getSharedPreferences("sharedUnique",
						Context.MODE_PRIVATE);

				final SharedPreferences.Editor sharedPreferencesEditor = settingRead.edit();
				sharedPreferencesEditor.putString("uniqueID", androidID);
				sharedPreferencesEditor.putString("buildSerial", buildSerial);

				sharedPreferencesEditor.commit();
			}

			// add render
			final DisplayMetrics metrics = new DisplayMetrics();
			// Metrics come from the activity's default display, so the Activity needs a window
			// manager here.
			parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// hw+width
			final String hw = metrics.heightPixels + "";
			final String ww = metrics.widthPixels + "";

			String idSource = hw + ww + androidID;

			// The larger dimension always comes first, so rotation does not change the id:
			// portrait height 1920, width 1080 gives "19201080", and landscape height 1080, width
			// 1920 also gives "19201080".
			if (metrics.heightPixels < metrics.widthPixels) {
				idSource = ww + hw + androidID;
			}

			MessageDigest mDigest = null;
			try {
				mDigest = MessageDigest.getInstance("MD5");
			} catch (final NoSuchAlgorithmException e) {

			}
			// MD5 over the id source gives 16 bytes; if MD5 is unavailable mDigest stays null,
			// this throws, and the outer catch returns null.
			mDigest.update(idSource.getBytes(), 0, idSource.length());
			final byte[] md5Bytes = mDigest.digest();

			// convert the byte to hex format
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < md5Bytes.length; i++) {
				final int dim = md5Bytes[i] & 0xff;
				// Single-digit bytes get a leading zero, so 0x0A becomes "0a" and each byte adds
				// two characters, 32 in total.
				if (dim <= 0xF)
					sb.append("0");
				sb.append(Integer.toHexString(dim));
			}

			// Uppercasing and dropping the first 10 characters leaves a 22-character hex id.
			return sb.toString().toUpperCase().substring(10);

		} catch (final Exception ex) {
			return null;
		}
	}

	/**
	 * encrypt data with key and id, null on failure
	 * 
	 * @param uid  key id header value
	 * @param data
	 * @param k    X.509 encoded RSA public key
	 * @throws Exception
	 */
	public final static String encryptJwe(final String uid, final String data, final byte[] k, final JOSEObjectType encryptedeKey)
			throws Exception {

		try {

			final KeyFactory kf = KeyFactory.getInstance("RSA", "SC");

			// k must be an X.509 encoded RSA public key; the RSA KeyFactory is what makes the
			// RSAPublicKey cast below hold.
			final PublicKey pbk = kf.generatePublic(new X509EncodedKeySpec(k));

			final Algorithm jwa = JWEAlgorithm.RSA_OAEP_256;
			final EncryptionMethod enm = EncryptionMethod.A256CBC_HS512;

			if (jwa.getName().equals(Algorithm.NONE.getName()))
				throw new IllegalArgumentException("The JWE algorithm \"alg\" cannot be \"none\"");

			if (enm == null)
				throw new IllegalArgumentException("The encryption method \"enc\" parameter must not be null");

			String sidd = null;

			if (uid != null)
				sidd = uid;

			// The header carries alg RSA-OAEP-256, enc A256CBC-HS512, typ from the caller, cty
			// "JWE" and kid from uid (absent when uid is null), matching what decryptJwe checks.
			final JWEHeader jhe = new JWEHeader(
					jwa, enm, encryptedeKey, "JWE", null, null, null, null, null, null, null, sidd, null, null, null,
					null, null, 0, null, null, null, null);

			final Payload msg = new Payload(data);

			final JWEObject jwe = new JWEObject(jhe, msg);

			// RSA-OAEP-256 wraps a random content key, and serialize yields the five-part dotted
			// form that decryptJwe splits.
			jwe.encrypt(new RSAEncrypter((RSAPublicKey) pbk));

			return jwe.serialize();

		} catch (final Exception pa) {
			// Any failure, such as a bad key encoding, yields null rather than an exception.
			return null;
		}

	}

}
