/*
 * Stores the user's fingerprint choice in the private "fp_preferences" store, and opens the
 * fingerprint dialog either to enroll or to unlock the PIN. Two flags drive the flow:
 * fingerprint_enabled and FINGERPRINT_SHOW_ME_ENROLL. The setters write both flags together and
 * commit synchronously. Every method is synchronized on the class, so its reads and writes do not
 * interleave. startFingerprintEnroll builds an encrypt cipher and shows the dialog in ask-enable
 * mode. authenticateWithFingerprint builds a decrypt cipher and shows it in PIN mode. Both keep
 * the key generator in a static field.
 */
package app.fingerprint;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;

import androidx.fragment.app.FragmentManager;

import javax.crypto.Cipher;

import sybevel.posteapp.appposteid.fingerprint.FingerprintAuthenticationDialogFragment;
import sybevel.posteapp.appposteid.fingerprint.PinKeyGenerator;

public class FingerprintHelper {

    public final static String tag = FingerprintAuthCallback.class.getSimpleName();

    /**
     * Replaced on each enroll or authenticate attempt that passes the checks; it holds the
     * generator behind the most recent cipher.
     */
    public static PinKeyGenerator pinKeyGenerator;

    /**
     * Disabilita l'impronta e non propone più l'enroll
     */
    public static synchronized void clearFingerprintPrefs(Context context) {

        try {
            SharedPreferences prefs = context.getSharedPreferences("fp_preferences", Activity.MODE_PRIVATE);
            // commit writes synchronously, so the values are stored when this returns. Any failure
            // is ignored.
            prefs.edit().putBoolean("fingerprint_enabled", false).putBoolean("FINGERPRINT_SHOW_ME_ENROLL", false).commit();
        } catch (Exception e) {
            String line = "" + e.getLocalizedMessage();
        }

    }

    /**
     * true se l'enroll va proposto e l'impronta non è ancora abilitata
     */
    public static synchronized boolean shouldShowEnrollPrompt(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("fp_preferences", Activity.MODE_PRIVATE);

            // Enrollment is offered unless the key exists and is false; a missing key counts as
            // true. Example: on a fresh install the key is absent, so the value is true. After
            // clearFingerprintPrefs it is false.
            boolean showmefirst = !(prefs.contains("FINGERPRINT_SHOW_ME_ENROLL") && !prefs.getBoolean("FINGERPRINT_SHOW_ME_ENROLL", false));
            boolean fingerprint_enabled = prefs.getBoolean("fingerprint_enabled", false);

            return showmefirst && !fingerprint_enabled;

        } catch (Exception e) {
            String line = "" + e.getLocalizedMessage();
        }
        // Any failure reads as "do not prompt".
        return false;
    }

    public static synchronized boolean isFingerprintEnabled(Context context) {

        try {
            return context.getSharedPreferences("fp_preferences", Activity.MODE_PRIVATE).getBoolean("fingerprint_enabled", false);
        } catch (Exception e) {
            String line = "" + e.getLocalizedMessage();
        }
        return false;
    }

    public static synchronized void markFingerprintEnabled(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("fp_preferences", Activity.MODE_PRIVATE);
            // Both flags become true, so shouldShowEnrollPrompt then returns false because of the
            // enabled flag.
            prefs.edit().putBoolean("fingerprint_enabled", true).putBoolean("FINGERPRINT_SHOW_ME_ENROLL", true).commit();
        } catch (Exception e) {
            String line = "" + e.getLocalizedMessage();
        }
    }

    /**
     * diciamo che non abbiamo più le impronte ma le vogliamo usare
     */
    public static synchronized void disableFingerprintKeepEnroll(Context context) {

        try {
            SharedPreferences prefs = context.getSharedPreferences("fp_preferences", Activity.MODE_PRIVATE);
            // Enabled false with enroll true makes shouldShowEnrollPrompt return true again, so
            // the user is offered enrollment once more.
            prefs.edit().putBoolean("fingerprint_enabled", false).putBoolean("FINGERPRINT_SHOW_ME_ENROLL", true).commit();
        } catch (Exception e) {
            String line = "" + e.getLocalizedMessage();
        }

    }

    public synchronized static void startFingerprintEnroll(Context context, FragmentManager fragmentManager, FingerprintEventListener listener) throws Exception {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        try {
            FingerprintAuthCallback fpAuthCallback = new FingerprintAuthCallback(keyguardManager, (FingerprintManager) context.getSystemService(context.FINGERPRINT_SERVICE));
            SharedPreferences prefs = context.getSharedPreferences("fp_preferences", Activity.MODE_PRIVATE);

            // Same test as shouldShowEnrollPrompt but without the enabled check, so an already
            // enabled user can still see the dialog.
            boolean showmefirst = !(prefs.contains("FINGERPRINT_SHOW_ME_ENROLL") && !prefs.getBoolean("FINGERPRINT_SHOW_ME_ENROLL", false));

            if (showmefirst) {
                if (fpAuthCallback.isAvailable()) {
                    pinKeyGenerator = new PinKeyGenerator(context);
                    // If the cipher cannot be created, no dialog is shown and the listener is not
                    // called.
                    Cipher cipher = pinKeyGenerator.initEncryptCipher();
                    if (cipher != null) {
                        FingerprintAuthenticationDialogFragment helper = new FingerprintAuthenticationDialogFragment();
                        helper.cryptoObject = new FingerprintManager.CryptoObject(cipher);
                        // The back button and outside taps do not close the dialog, so it ends
                        // only through its own buttons or a successful scan.
                        helper.setCancelable(false);
                        helper.listener = listener;
                        helper.mode = FingerprintAuthenticationDialogFragment.FingerprintMode.FINGERPRINT_ASK_ENABLE;
                        helper.show(fragmentManager, FingerprintAuthenticationDialogFragment.TAG);
                    }
                } else {
                    listener.onFingerprintUnavailable();
                }
            } else {
                listener.onFingerprintUnavailable();
            }
        } catch (Throwable ex) {
            // Any Throwable, including errors, is rethrown as a plain Exception that carries only
            // the message, so the caller loses the original type.
            ex.printStackTrace();
            throw new Exception(ex.getLocalizedMessage());
        }
    }

    public synchronized static void authenticateWithFingerprint(Context context, FragmentManager fragmentManager, FingerprintEventListener listener) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        try {
            FingerprintAuthCallback fpAuthCallback = new FingerprintAuthCallback(keyguardManager, (FingerprintManager) context.getSystemService(context.FINGERPRINT_SERVICE));

            // Proceeds only when fingerprint is enabled, a non-empty identifier string is stored
            // and the device is ready. Otherwise it returns without calling the listener.
            if (context.getSharedPreferences("fp_preferences", Activity.MODE_PRIVATE).getBoolean("fingerprint_enabled", false)
                    && context.getSharedPreferences("fp_preferences", Activity.MODE_PRIVATE)
                    .getString("posteid", "").length() > 0
                    && fpAuthCallback.isAvailable()) {
                pinKeyGenerator = new PinKeyGenerator(context);
                Cipher cipher = pinKeyGenerator.initDecryptCipher();
                if (cipher != null) {
                    FingerprintAuthenticationDialogFragment helper = new FingerprintAuthenticationDialogFragment();
                    helper.setCancelable(false);
                    helper.listener = listener;
                    helper.cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    helper.mode = FingerprintAuthenticationDialogFragment.FingerprintMode.FINGERPRINT_PIN;
                    helper.show(fragmentManager, FingerprintAuthenticationDialogFragment.TAG);
                } else {
                    // When no decrypt cipher can be built, the stored key is deleted. The flags
                    // are set to the same values disableFingerprintKeepEnroll writes, so
                    // enrollment is offered again.
                    PinKeyGenerator.deleteStoredKey(context);
                    context.getSharedPreferences("fp_preferences", Activity.MODE_PRIVATE).edit().putBoolean("fingerprint_enabled", false).putBoolean("FINGERPRINT_SHOW_ME_ENROLL", true).commit();
                }
            }
        } catch (Exception e) {
            // Failures are ignored, and the caller receives no callback.
            String line = "" + e.getLocalizedMessage();
        }
    }
}
