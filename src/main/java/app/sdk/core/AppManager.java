/*
 * Runs an app's setup against a remote service and issues signed or encrypted tokens once set up.
 * initialize stores the service URL, name and token in static fields, then either reports changed
 * device data or starts registration. registerApp chains registerInit, then registerDevice or
 * registerUpdate, then activate, and stops at the first step whose status is not "0". Server
 * replies are envelopes whose name "0" means success; otherwise the result gets status "-1" plus a
 * code and message. Key material, serial and key alias come from a SecurityProvider looked up
 * through the stored application context, and most calls need initialize to have run first.
 */
package app.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import app.util.AppUtils;

import com.nimbusds.jose.JOSEObjectType;
import jwt.claims.JwtClaims;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.config.DeviceInfo;
import app.config.InitConfig;
import app.config.ProdAppInfo;
import app.config.TestAppInfo;
import app.jwt.security.JweHelper;
import app.jwt.security.SecurityHolder;
import app.jwt.security.SecurityProvider;
import app.jwt.model.EncryptedEnvelope;
import app.jwt.model.PlainEnvelope;
import app.jwt.model.SignedEnvelope;
import app.storage.SecureStorage;

import org.json.JSONObject;

public final class AppManager {
    /**
     * Shared SecureStorage singleton; its context is set in the constructor and every later
     * provider lookup reads it.
     */
    public SecureStorage storage;
    /**
     * Static, so it outlives instances; initialize sets it before any network step, and a later
     * exception inside initialize leaves it true.
     */
    public static boolean initialized=false;
    public static String serverUrl;
    public static String serviceId;
    /**
     * Notification token, or "" when none was given, so the getBytes call on it in initialize
     * cannot hit a null.
     */
    public static String secretKey;
    public static AppManager instance;

    /**
     * Rejects a null context, then keeps the application context rather than the one passed in, in
     * storage shared with other SecureStorage users.
     */
    public AppManager(Context context) throws Exception {
        if (context == null) {
            throw new Exception("Il Contesto deve essere valido!");
        }
        storage = SecureStorage.getInstance();
        storage.context = context.getApplicationContext().getApplicationContext();
    }

    /**
     * Lazily builds the single instance; only the first caller's context is used, and later
     * contexts are ignored.
     */
    public static final synchronized AppManager getInstance(Context context) throws Exception  {
        if (instance == null) {
            instance = new AppManager(context);
        }
        return instance;
    }

    /**
     * Stores configuration, then branches on whether the provider already holds a key. With a key,
     * it compares stored and current device data and, only when they differ, sends an update.
     * Without one, it runs the full registration and returns that outcome directly. Every other
     * path, including a caught exception or a rejected update, ends with code "0". Failure is then
     * visible only through label and summary.
     */
    public final synchronized ProdAppInfo initialize(InitConfig config) {
        ProdAppInfo result = new ProdAppInfo();

        try {
            serverUrl = config.serviceUrl;
            serviceId = config.appName;
            secretKey = config.notificationToken == null ? "" : config.notificationToken;
            initialized = true;

            // stored as a single byte flag: 1 when SSL checks are skipped
            SecureStorage.getInstance().flags[0] = (byte) (!config.skipSsl ? 0 : 1);
            SecureStorage.getInstance().certAssets = config.certificateList;
            SecurityProvider xh = SecurityHolder.getInstance(storage.context).getProvider();

            // Having a key means the app registered before, so only a change in device data needs
            // reporting; otherwise registration starts from scratch.
            if (xh.hasKey()) {
                DeviceInfo deviceInfo = xh.getDeviceInfo();
                DeviceInfo deviceInfoCurrent = JweHelper.collectDeviceInfo(storage.context);
                // When no device data was stored, nothing is compared or sent.
                if (deviceInfo != null) {
                    if (!deviceInfoCurrent.equals(deviceInfo)) {
                        String otp = generateOtp();
                        String deviceId = JweHelper.getUniqueDeviceId(config.activity);
                        // Seven colon-separated fields: device id, URL-safe Base64 token,
                        // platform, app version, model, current device id, trusted flag. For
                        // example, token "tok" gives "dG9r", so the payload reads like
                        // "abc:dG9r:android:1.2:Pixel:abc:true".
                        String payload =  deviceId + ":" + Base64.encodeToString(secretKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP)  + ":" +  deviceInfoCurrent.platform +
                                ":" + deviceInfoCurrent.appVersion + ":" + deviceInfoCurrent.deviceModel + ":" + deviceInfoCurrent.deviceId + ":" + deviceInfoCurrent.trusted;
                        // The OTP from generateOtp is passed even when it is null, which happens
                        // when the serial or key alias is empty.
                        PlainEnvelope envelope = AppUtils.update(config.serviceUrl, otp, payload);
                        if (envelope != null) {
                            if ("0".equals(envelope.name)) {
                                // Accepted update: the provider is handed the current device data.
                                xh.isDeviceTrusted(deviceInfoCurrent);

                            } else {
                                // Rejected update with detail: the server's key and value become
                                // the result's label and summary; without detail the result stays
                                // empty.
                                if (envelope.detail != null) {
                                    new StringBuilder("--------->>>>>>>>>>>>>  Dettaglio : ").append(envelope.detail.key).append(" : ").append(envelope.detail.value);
                                    result.label = envelope.detail.key;
                                    result.summary = envelope.detail.value;
                                }
                            }

                        }

                    }
                }
            } else {
                // Registration fields are remapped (status to code, code to label, message to
                // summary), and the early return keeps code from being overwritten with "0".
                TestAppInfo res = registerApp(config.activity);
                result.code = res.status;
                result.label = res.code;
                result.summary = res.message;
                return result;
            }
        } catch (Exception e)   {
            new StringBuilder("ERRORE : ").append(e.getLocalizedMessage());
            result.label = "CODE_I01";
            result.summary = "Inizializzazione dell'app non riuscita. : " + e.getLocalizedMessage();
        }
        result.code = "0";
        return result;
    }

    /**
     * Sends a one-time activation token. It builds claims with an empty data map, an otp-specs map
     * and a kid-sha256 header, then encrypts them with the key alias and the provider's private
     * key. On server success it calls clear on the provider. On any other outcome it calls reset
     * on the provider if one was obtained. An uninitialized library returns CODE_A00 before the
     * provider is fetched, so nothing is reset.
     */
    public final synchronized TestAppInfo activate() {
        TestAppInfo result = new TestAppInfo();
        SecurityProvider xh = null;

        if (!initialized) {
            result.status = "-1";
            result.code = "CODE_A00";
            result.message = "Attivazione dell'app non riuscita. La libreria non \u00e8 stata inizializzata.";
            return result;

        }
        try {
            xh = SecurityHolder.getInstance(storage.context).getProvider();
            byte[] privateKey = xh.getPrivateKey();
            String suid = xh.getSerial();
            String keyAlias = xh.getKeyAlias();

            byte[] digest = JweHelper.sha256(keyAlias.getBytes());
            // Any int, negative ones included; it goes into otp-specs next to the OTP derived from
            // it and the serial.
            int movingFactor = new SecureRandom().nextInt();

            String otp = JweHelper.encodeWithRadix(suid, movingFactor);
            String uuid = UUID.randomUUID().toString();

            Map<String, Object>             data = new HashMap<>();

            Map<String, Object> otpSpecs = new HashMap<>();
            otpSpecs.put("movingFactor", movingFactor);
            otpSpecs.put("otp", otp);
            otpSpecs.put("type", "HMAC-SHA1");

            Map<String, Map<String, Object>> claimsData = new HashMap<>();
            claimsData.put("data", data);
            claimsData.put("otp-specs", otpSpecs);

            Map<String,String> additionalHeaders = new HashMap<>();
            // SHA-256 gives 32 bytes, which Base64 without wrapping turns into a 44-character
            // header value.
            additionalHeaders.put("kid-sha256", Base64.encodeToString(digest, Base64.NO_WRAP));

            JwtClaims claims = JweHelper.createJwtClaims(serviceId, "activation", uuid, claimsData, additionalHeaders);
            String msg = claims.toJsonObject().toJSONString();

            String jwe = JweHelper.encryptJwe(keyAlias, msg, privateKey, JOSEObjectType.JWT);
            PlainEnvelope envelope = AppUtils.activate(serverUrl, jwe);
            // No envelope at all gives CODE_A02, while a reply with a name other than "0" gives
            // CODE_A01.
            if (envelope != null) {
                if ("0".equals(envelope.name)) {
                    xh.clear();
                    result.status = "0";
                 } else {
                    result.status = "-1";
                    result.code = "CODE_A01";
                    result.message = "Attivazione dell'app non riuscita.";
                }
            } else {
                result.status = "-1";
                result.code = "CODE_A02";
                result.message = "Attivazione dell'app non riuscita. Mancata risposta dal server. Verificare i parametri di configurazione o la connessione di rete.";
            }

        } catch(Exception e) {
            result.status = "-1";
            result.code = "CODE_A09";
            result.message = "Attivazione dell'app non riuscita. Errore generale : Dettaglio = "  + e.getLocalizedMessage();
        }
        // The provider is null here only if getProvider threw, so reset is skipped in that case.
        if (!"0".equals(result.status))   {
            if (xh != null) {
                xh.reset();
            }
        }
        return result;
    }

    /**
     * Full registration chain. It returns "0" at once, without activating, when the provider
     * already has a key. The OTP is computed first only to pick the path: null (no usable serial
     * or alias) leads to registerDevice, anything else to registerUpdate. If generateOtp throws,
     * the catch below reports CODE_G00.
     */
    public final synchronized TestAppInfo registerApp(Activity activity) {
        TestAppInfo result = new TestAppInfo();
        try {
            SecurityProvider xh = SecurityHolder.getInstance(storage.context).getProvider();
            if (xh.hasKey()) {
                result.status = "0";
                return result;
            }
            String otp = generateOtp();
            // The verifier stays on the device for the second step, and only its hash is sent now.
            byte[] initCodeVerifier = JweHelper.randomUuidBytes();
            // Challenge is the Base64 of the verifier's 32-byte SHA-256 digest, 44 bytes without
            // wrapping.
            byte[] initCodeChallenge = Base64.encode(JweHelper.sha256(initCodeVerifier), Base64.NO_WRAP);
            UUID.randomUUID();

            // Each step's TestAppInfo replaces the result, so the caller receives the first
            // failing step's code or the final activation outcome.
            result = registerInit(initCodeChallenge);
            if ("0".equals(result.status) == false) {
                return result;
            }
            if (otp == null) {
                result = registerDevice(initCodeVerifier, activity);
            } else {
                result = registerUpdate(initCodeVerifier, activity);
            }
            if ("0".equals(result.status) == false) {
                return result;
            }
            result = activate();
        }
        catch(Exception e) {
            result.status = "-1";
            result.code = "CODE_G00";
            result.message = "Registrazione dell'app non riuscita. Errore generale : " + e.getLocalizedMessage();
        }
        return result;
    }


    /**
     * First registration step: sends the code challenge and stores the server key it returns. A
     * failure gives status -1 with a CODE_R or CODE_H code, or with the server's own key and
     * value.
     */
    public final synchronized TestAppInfo registerInit(byte[] initCodeChallenge) {
        TestAppInfo result = new TestAppInfo();
        if (!initialized) {
            result.status = "-1";
            result.code = "CODE_R00";
            result.message = "Registrazione dell'app non riuscita. La libreria non \u00e8 stata inizializzata.";
            return result;
        }

        try {
            SecurityProvider xh = SecurityHolder.getInstance(storage.context).getProvider();

            SignedEnvelope envelope = AppUtils.registerInit(serverUrl, serviceId, initCodeChallenge);
            if (envelope != null) {
                if ("0".equals(envelope.name)) {
                    try {
                        // A malformed Base64 tag throws here and, like a false verifyHash, ends in
                        // the inner catch as CODE_H01 instead of CODE_R09.
                        byte[] hash =  Base64.decode(envelope.tag, Base64.NO_WRAP);
                        if (xh.verifyHash(hash) == false) {
                            throw new Exception("RegisterInit : Impossibile eseguire il salvataggio dei dati ottenuti.");
                        }
                        // Set from envelope.name, which is "0" on this path.
                        result.status = envelope.name;
                    }
                    catch (Exception e) {
                        result.status = "-1";
                        result.code = "CODE_H01";
                        result.message = "Impossibile memorizzare i dati nell'XKeyHolder";
                    }
                } else {
                    result.status = "-1";
                    if (envelope.detail != null) {
                        result.code = envelope.detail.key;
                        result.message = envelope.detail.value;
                    } else {
                        result.code = "CODE_R01";
                        result.message = "Registrazione dell'app non riuscita (fase INIT). Verificare i parametri di configurazione.";
                    }

                }
            } else {
                result.status = "-1";
                result.code = "CODE_R02";
                result.message = "Registrazione dell'app non riuscita (fase INIT). Mancata risposta dal server. Verificare i parametri di configurazione o la connessione di rete.";
            }
        } catch(Exception e) {
            result.status = "-1";
            result.code = "CODE_R09";
            result.message = "Registrazione dell'app non riuscita (fase INIT). Errore generale : Dettaglio = "  + e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * A null activity yields null, which later concatenates into the xdevice claim as the text
     * "null::" followed by the device data.
     */
    public final synchronized String getDeviceId(Activity activity)
    {
        return activity != null ? JweHelper.getUniqueDeviceId(activity) : null;
    }

    /**
     * First-time device registration. A fresh RSA pair is generated: its public key goes out as
     * pubAppKey, and its private key decrypts the server's reply in envelope.suffix. The request
     * itself is encrypted with the provider's private key and a null alias, and carries no
     * otp-specs or kid header. Checks run in order: empty suffix gives CODE_RR1, failed decryption
     * gives CODE_RR3, empty fields give CODE_RR4 and failed verification gives CODE_RR5.
     */
    public final synchronized TestAppInfo registerDevice(byte[] initCodeVerifier, Activity activity) {
        TestAppInfo result = new TestAppInfo();
        if (!initialized) {
            result.status = "-1";
            result.code = "CODE_RR0";
            result.message = "Registrazione dell'app non riuscita. La libreria non \u00e8 stata inizializzata.";
            return result;
        }

        try {
            SecurityProvider xh = SecurityHolder.getInstance(storage.context).getProvider();
            byte[] privateKey = xh.getPrivateKey();
            KeyPair keyPair = JweHelper.generateRsaKeyPair();

            byte[] publicKey = keyPair.getPublic().getEncoded();
            byte[] privateKeyEnc = keyPair.getPrivate().getEncoded();

            String uuid = UUID.randomUUID().toString();

            Map<String, Object>             data = new HashMap<>();
            data.put("initCodeVerifier", new String(initCodeVerifier));
            String deviceId = getDeviceId(activity);
            DeviceInfo deviceInfo = JweHelper.collectDeviceInfo(storage.context);
            // Device claim format is the device id, "::", then the device data's string form.
            data.put("xdevice", deviceId + "::" + deviceInfo.toString());

            data.put("pubAppKey", Base64.encodeToString(publicKey, Base64.NO_WRAP));
            Map<String, Map<String, Object>> claimsData = new HashMap<>();
            claimsData.put("data", data);

            JwtClaims claims = JweHelper.createJwtClaims(serviceId, "register", uuid, claimsData, null);
            String msg = claims.toJsonObject().toJSONString();
            String jwe = JweHelper.encryptJwe(null, msg, privateKey, JOSEObjectType.JWT);
            EncryptedEnvelope envelope = AppUtils.register(serverUrl, jwe);
            if (envelope != null) {
                if ("0".equals(envelope.name)) {
                    String appUuidSignature = envelope.suffix;
                    if (appUuidSignature == null || "".equals(appUuidSignature)) {
                        result.status = "-1";
                        result.code = "CODE_RR1";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER). Verificare i parametri di configurazione.";
                        return result;
                    }
                    JSONObject encrypted = JweHelper.decryptJwe(appUuidSignature, privateKeyEnc);
                    if (encrypted == null) {
                        result.status = "-1";
                        result.code = "CODE_RR3";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER). Impossibile decifrare i dati del server.";
                        return result;
                    }

                    // With org.json, a missing key throws a JSONException here, which the outer
                    // catch reports as CODE_RR9; only empty strings reach the CODE_RR4 check.
                    String otpSecrectKey = encrypted.getString("otpSecretKey");
                    String appUuid = encrypted.getString("app-uuid");
                    if (otpSecrectKey == null || "".equals(otpSecrectKey) || appUuid == null || "".equals(appUuid)) {
                        result.status = "-1";
                        result.code = "CODE_RR4";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER). Risposta dal server non coerente.";
                        return result;
                    }
                    // Both calls and the isDeviceTrusted call all run before the results are
                    // combined, so a false from the first does not skip the others.
                    boolean ret1 = xh.verifySignature(otpSecrectKey, appUuid);

                    boolean ret2 = xh.verifySignatureBytes(publicKey, privateKeyEnc);
                    xh.isDeviceTrusted(JweHelper.collectDeviceInfo(storage.context));
                    boolean ret = ret1 && ret2;
                    if (ret)
                        result.status = "0";
                    else {
                        result.status = "-1";
                        result.code = "CODE_RR5";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER). Impossibile finalizzare la registrazione dell'app.";
                    }
                } else {
                    result.status = "-1";
                    if (envelope.detail != null)         {
                        result.code = envelope.detail.key;
                        result.message = envelope.detail.value;
                    }
                    else {
                        // CODE_RR1 covers both an empty suffix and a server rejection without
                        // detail, so the code alone does not tell them apart.
                        result.code = "CODE_RR1";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER). Verificare i parametri di configurazione.";
                    }
                }
            } else {
                result.status = "-1";
                result.code = "CODE_RR2";
                result.message = "Registrazione dell'app non riuscita (fase REGISTER). Mancata risposta dal server. Verificare i parametri di configurazione o la connessione di rete.";
            }
        } catch(Exception e) {
            result.status = "-1";
            result.code = "CODE_RR9";
            result.message = "Registrazione dell'app non riuscita (fase REGISTER). Errore generale : Dettaglio = "  + e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Re-registration for a device that already has a serial and key alias. It sends the same data
     * as registerDevice plus otp-specs and a kid-sha256 header, encrypted under the key alias,
     * with the event "registerUpdate". It does not call isDeviceTrusted. Its error codes follow
     * the same order with the RU prefix.
     */
    public final synchronized TestAppInfo registerUpdate(byte[] initCodeVerifier, Activity activity) {
        TestAppInfo result = new TestAppInfo();
        if (!initialized) {
            result.status = "-1";
            result.code = "CODE_RU0";
            result.message = "Registrazione dell'app non riuscita. La libreria non \u00e8 stata inizializzata.";
            return result;
        }

        try {
            SecurityProvider xh = SecurityHolder.getInstance(storage.context).getProvider();
            byte[] privateKey = xh.getPrivateKey();
            KeyPair keyPair = JweHelper.generateRsaKeyPair();

            byte[] publicKey = keyPair.getPublic().getEncoded();
            byte[] privateKeyEnc = keyPair.getPrivate().getEncoded();

            String suid = xh.getSerial();
            String keyAlias = xh.getKeyAlias();

            // A null alias throws here and surfaces as CODE_RU9; registerApp only takes this path
            // after generateOtp found a non-empty alias.
            byte[] digest = JweHelper.sha256(keyAlias.getBytes());

            int movingFactor = new SecureRandom().nextInt();
            String otp = JweHelper.encodeWithRadix(suid, movingFactor);

            String uuid = UUID.randomUUID().toString();

            Map<String, Object>             data = new HashMap<>();
            data.put("initCodeVerifier", new String(initCodeVerifier));
            String deviceId = getDeviceId(activity);
            DeviceInfo deviceInfo = JweHelper.collectDeviceInfo(storage.context);
            data.put("xdevice", deviceId + "::" + deviceInfo.toString());
            data.put("pubAppKey", Base64.encodeToString(publicKey, Base64.NO_WRAP));

            Map<String, Object> otpSpecs = new HashMap<>();
            otpSpecs.put("movingFactor", movingFactor);
            otpSpecs.put("otp", otp);
            otpSpecs.put("type", "HMAC-SHA1");

            Map<String, Map<String, Object>> claimsData = new HashMap<>();
            claimsData.put("data", data);
            claimsData.put("otp-specs", otpSpecs);

            Map<String,String> additionalHeaders = new HashMap<>();
            additionalHeaders.put("kid-sha256", Base64.encodeToString(digest, Base64.NO_WRAP));

            JwtClaims claims = JweHelper.createJwtClaims(serviceId, "registerUpdate", uuid, claimsData, additionalHeaders);
            String msg = claims.toJsonObject().toJSONString();

            String jwe = JweHelper.encryptJwe(keyAlias, msg, privateKey, JOSEObjectType.JWT);
            EncryptedEnvelope envelope = AppUtils.registerUpdate(serverUrl, jwe);
            if (envelope != null) {
                if ("0".equals(envelope.name)) {
                    String appUuidSignature = envelope.suffix;
                    if (appUuidSignature == null || "".equals(appUuidSignature)) {
                        result.status = "-1";
                        result.code = "CODE_RU1";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER UPDATE). Verificare i parametri di configurazione.";
                        return result;
                    }
                    JSONObject encrypted = JweHelper.decryptJwe(appUuidSignature, privateKeyEnc);
                    if (encrypted == null) {
                        result.status = "-1";
                        result.code = "CODE_RU3";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER UPDATE). Impossibile decifrare i dati del server.";
                        return result;
                    }

                    // A missing key throws and ends as CODE_RU9, while an empty value ends as
                    // CODE_RU4.
                    String otpSecrectKey = encrypted.getString("otpSecretKey");
                    String appUuid = encrypted.getString("app-uuid");
                    if (otpSecrectKey == null || "".equals(otpSecrectKey) || appUuid == null || "".equals(appUuid)) {
                        result.status = "-1";
                        result.code = "CODE_RU4";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER UPDATE). Risposta dal server non coerente.";
                        return result;
                    }
                    boolean ret1 = xh.verifySignature(otpSecrectKey, appUuid);

                    boolean ret2 = xh.verifySignatureBytes(publicKey, privateKeyEnc);
                    boolean ret = ret1 && ret2;
                    if (ret)
                        result.status = "0";
                    else {
                        result.status = "-1";
                        result.code = "CODE_RU5";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER UPDATE). Impossibile finalizzare la registrazione dell'app.";
                    }
                } else {
                    result.status = "-1";
                    if (envelope.detail != null)         {
                        result.code = envelope.detail.key;
                        result.message = envelope.detail.value;
                    }
                    else {
                        result.code = "CODE_RU1";
                        result.message = "Registrazione dell'app non riuscita (fase REGISTER UPDATE). Verificare i parametri di configurazione.";
                    }
                }

            } else {
                result.status = "-1";
                result.code = "CODE_RU2";
                result.message = "Registrazione dell'app non riuscita (fase REGISTER UPDATE). Mancata risposta dal server. Verificare i parametri di configurazione o la connessione di rete.";
            }

        } catch(Exception e) {
            result.status = "-1";
            result.code = "CODE_RU9";
            result.message = "Registrazione dell'app non riuscita (fase REGISTER UPDATE). Errore generale : Dettaglio = "  + e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Returns "alias:otp:movingFactor", or null when the library is uninitialized or the serial or
     * alias is empty. For example, alias "k1", OTP "X7" and moving factor -42 give "k1:X7:-42".
     * The provider is fetched before the initialized check, so a lookup failure throws even before
     * setup. Any exception is rethrown with a message starting "CODE_X01:".
     */
    public final synchronized String generateOtp() throws Exception  {
        try {
            SecurityProvider xh = SecurityHolder.getInstance(storage.context).getProvider();
            if (initialized == false)
                return null;

            String suid = xh.getSerial();
            if (suid == null || "".equals(suid)) {
                return null;
            }
            String keyAlias = xh.getKeyAlias();
            if (keyAlias == null || "".equals(keyAlias)) {
                return null;
            }

            int movingFactor = new SecureRandom().nextInt();
            String otp = JweHelper.encodeWithRadix(suid, movingFactor);
            // The moving factor may be negative, so the last field can begin with "-"; colons act
            // only as separators if the alias and OTP contain none.
            return keyAlias + ":" + otp + ":" + movingFactor;
        } catch (Exception e) {
            throw new Exception("CODE_X01:Fallita la generazione dell'OTP. Necessaria registrazione dell'app - " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds an encrypted token whose event name is the caller's type, with the caller's map under
     * "data" plus otp-specs and a kid-sha256 header. A null or empty type, or null data, returns
     * null. The initialized flag is not checked. Failures before the try block, such as a null key
     * alias, propagate unwrapped; only claim building and encryption failures get the "CODE_J01:"
     * prefix.
     */
    public final synchronized String generateToken(String type, Map<String, Object> data) throws Exception {
        if (type == null || "".equals(type) || data == null)
            return null;

        String uuid = UUID.randomUUID().toString();
        SecurityProvider xh = SecurityHolder.getInstance(storage.context).getProvider();
        String keyAlias = xh.getKeyAlias();
        byte[] digest = JweHelper.sha256(keyAlias.getBytes());
        Map<String,String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("kid-sha256", Base64.encodeToString(digest, Base64.NO_WRAP));

        String suid = xh.getSerial();

        int movingFactor = new SecureRandom().nextInt();
        String otp = JweHelper.encodeWithRadix(suid, movingFactor);

        Map<String, Object> otpSpecs = new HashMap<>();
        otpSpecs.put("movingFactor", movingFactor);
        otpSpecs.put("otp", otp);
        otpSpecs.put("type", "HMAC-SHA1");

        Map<String, Map<String, Object>> claimsData = new HashMap<>();
        claimsData.put("data", data);
        claimsData.put("otp-specs", otpSpecs);

        String jweOut = null;
        try {
            JwtClaims claims = JweHelper.createJwtClaims(serviceId, type, uuid, claimsData, additionalHeaders);
            byte[] privateKey = xh.getPrivateKey();
            String msg = claims.toJsonObject().toJSONString();
            jweOut = JweHelper.encryptJwe(keyAlias, msg, privateKey, JOSEObjectType.JWT);
        } catch (Exception e) {
            throw new Exception("CODE_J01:Fallita la generazione del token: " + " - " + e.getLocalizedMessage());
        }
        return jweOut;
    }

    /**
     * Decrypts a server message with the provider's public key and returns the JSON as a string,
     * or null for null or empty input. A null decryption result makes toString throw, and every
     * failure is rethrown with a message starting "CODE_J02:".
     */
    public final synchronized String extractPayload(String message) throws Exception  {
        String deserialized = null;
        try {
            if (message == null || "".equals(message)) {
                return null;
            }

            SecurityProvider xh = SecurityHolder.getInstance(storage.context).getProvider();
            byte[] publicKeyEncoded = xh.getPublicKey();
            JSONObject obj = JweHelper.decryptJwe(message, publicKeyEncoded);
            deserialized = obj.toString();

        } catch (Exception e) {
            throw new Exception("CODE_J02:Fallita l'estrazione del payload: " + " - " + e.getLocalizedMessage());
        }
        return deserialized;

    }

}
