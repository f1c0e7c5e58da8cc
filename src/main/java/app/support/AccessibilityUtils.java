package app.support;

import android.app.Activity;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/**
 * Accessibility helpers: announcements, TalkBack state and spelled-out codes.
 */
public class AccessibilityUtils {

    /** Announces the text to the active accessibility service (TalkBack), if any. */
    public static void announceToAccessibility(Activity activity, String text) {
        if (activity == null || text == null) return;
        try {
            if (isAccessibilityEnabled(activity)) {
                activity.getWindow().getDecorView().announceForAccessibility(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** An accessibility service is on. */
    public static boolean isAccessibilityEnabled(Context context) {
        if (context == null) return false;
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled();
    }

    /** A spoken-feedback service (TalkBack) is on: accessibility and touch exploration enabled. */
    public static boolean isTalkBackActive(Context context) {
        if (context == null) return false;
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled() && am.isTouchExplorationEnabled();
    }

    /** The characters separated by spaces, so a code is read one character at a time. */
    public static String spellOut(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }
}
