package app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

/**
 * Status bar colour, dp conversion and the text colour that reads on a background.
 */
public class StatusBarUtils {

    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Colours the status bar with the colour resource (API 21+); 0 = no colour given, nothing changes. */
    public static void setStatusBarColor(Activity activity, int colorRes) {
        if (activity == null || colorRes == 0 || Build.VERSION.SDK_INT < 21) return;
        try {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** White on a dark colour resource, black on a light one or when no colour resource is given. */
    public static int textColorOn(Context context, int colorRes) {
        try {
            return ColorUtils.calculateLuminance(ContextCompat.getColor(context, colorRes)) < 0.4 ? Color.WHITE : Color.BLACK;
        } catch (Exception e) {
            return Color.BLACK;
        }
    }
}
