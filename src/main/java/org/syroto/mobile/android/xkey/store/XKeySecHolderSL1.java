package org.syroto.mobile.android.xkey.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.config.DeviceInfo;
import app.jwt.security.SecurityProvider;

/**
 * Software (level 1) holder of the device's registration with the app registry, kept in the app's
 * private preferences. What AppManager stores through it:
 * - verifyHash(key): the server public key (X.509) from registerInit; getPrivateKey() returns it;
 * - verifySignature(otpSecretKey, appUuid): the OTP secret (Base32) and the app uuid;
 *   getSerial() and getKeyAlias() return them;
 * - verifySignatureBytes(pub, priv): the app key pair; getPublicKey() returns the private half
 *   (PKCS#8), which decrypts the server's replies;
 * - isDeviceTrusted(info): the device details sent at registration; getDeviceInfo() returns them.
 * The registration counts (hasKey) only once clear() confirms the activation. reset() drops the
 * activation and the app key pair, keeping serial, alias and server key, so the next registration
 * goes through registerUpdate.
 */
public class XKeySecHolderSL1 implements SecurityProvider {

    public static final String STORE = "xkey_holder_sl1";

    public final SharedPreferences prefs;

    public XKeySecHolderSL1(Context context) {
        this.prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized boolean hasKey() {
        return prefs.getBoolean("activated", false) && prefs.contains("appPrivateKey")
                && prefs.contains("serverKey");
    }

    @Override
    public synchronized void reset() {
        prefs.edit().remove("activated").remove("appPublicKey").remove("appPrivateKey").commit();
    }

    @Override
    public synchronized void clear() {
        prefs.edit().putBoolean("activated", true).commit();
    }

    @Override
    public synchronized String getSerial() {
        return prefs.getString("serial", null);
    }

    @Override
    public synchronized byte[] getPrivateKey() {
        return bytes("serverKey");
    }

    @Override
    public synchronized byte[] getPublicKey() {
        return bytes("appPrivateKey");
    }

    @Override
    public synchronized String getKeyAlias() {
        return prefs.getString("alias", null);
    }

    @Override
    public synchronized boolean verifySignature(String plainSignB64, String signatureB64) {
        if (plainSignB64 == null || plainSignB64.isEmpty() || signatureB64 == null || signatureB64.isEmpty()) {
            return false;
        }
        return prefs.edit().putString("serial", plainSignB64).putString("alias", signatureB64).commit();
    }

    @Override
    public synchronized boolean isDeviceTrusted(DeviceInfo info) {
        if (info == null) {
            return false;
        }
        return prefs.edit().putString("device.deviceId", info.deviceId).putString("device.appVersion", info.appVersion)
                .putString("device.platform", info.platform).putString("device.deviceModel", info.deviceModel)
                .putBoolean("device.trusted", info.trusted).commit();
    }

    @Override
    public synchronized boolean verifyHash(byte[] buffer) {
        if (buffer == null || buffer.length == 0) {
            return false;
        }
        return prefs.edit().putString("serverKey", Base64.encodeToString(buffer, Base64.NO_WRAP)).commit();
    }

    @Override
    public synchronized DeviceInfo getDeviceInfo() {
        if (!prefs.contains("device.deviceId")) {
            return null;
        }
        DeviceInfo info = new DeviceInfo();
        info.deviceId = prefs.getString("device.deviceId", "");
        info.appVersion = prefs.getString("device.appVersion", "");
        info.platform = prefs.getString("device.platform", "Android");
        info.deviceModel = prefs.getString("device.deviceModel", "");
        info.trusted = prefs.getBoolean("device.trusted", false);
        return info;
    }

    @Override
    public synchronized boolean verifySignatureBytes(byte[] plainSig, byte[] signature) {
        if (plainSig == null || plainSig.length == 0 || signature == null || signature.length == 0) {
            return false;
        }
        return prefs.edit().putString("appPublicKey", Base64.encodeToString(plainSig, Base64.NO_WRAP))
                .putString("appPrivateKey", Base64.encodeToString(signature, Base64.NO_WRAP)).commit();
    }

    public byte[] bytes(String name) {
        String value = prefs.getString(name, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }
}
