package app.eid.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Helpers of the identity registration screens.
 */
public final class IdentityUtils {

    /** The instructions the registration screens show last (title, message, button text). */
    public static String instructionsTitle;
    public static String instructionsMessage;
    public static String instructionsButton;

    private IdentityUtils() {
    }

    /** True when the device can authorize with biometrics: a fingerprint reader with enrolled fingers. */
    public static boolean isDeviceSupported(Context context) {
        try {
            FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
            return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (Exception e) {
            return false;
        }
    }

    /** Keeps the instructions that go with the current step of the registration. */
    public static void showInstructions(String title, String message, String button) {
        instructionsTitle = title;
        instructionsMessage = message;
        instructionsButton = button;
    }

    /** Opens the system settings page of this app. */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
