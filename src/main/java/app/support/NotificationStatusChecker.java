package app.support;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

/**
 * Tells whether the user turned notifications off and/or restricted the app's background work.
 */
public class NotificationStatusChecker {

    public static class NotificationStatus {
        /** The app's notifications are turned off. */
        public boolean notificationsDisabled;
        /** Background work is restricted (API 28+). */
        public boolean backgroundRestricted;
        /** Both of the above. */
        public boolean fullyBlocked;
    }

    public NotificationStatus getNotificationStatus(Context context) {
        NotificationStatus status = new NotificationStatus();
        status.notificationsDisabled = !NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            status.backgroundRestricted = am != null && am.isBackgroundRestricted();
        }
        status.fullyBlocked = status.notificationsDisabled && status.backgroundRestricted;
        return status;
    }
}
