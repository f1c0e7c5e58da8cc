/*
 * Turns incoming FCM data messages into system notifications. onMessageReceived looks for a
 * non-empty transactionID in the data map and sends the message to showAuthorizationNotification,
 * otherwise to showInfoNotification. Both first run parseMessage to copy data keys into an
 * AuthTransaction, pick a small icon, post through a channel from createNotificationChannel, then
 * send a local "PUSH_RECEIVED" broadcast. Both paths post under the same notification id, so each
 * new push replaces whichever notification is showing. Token refreshes are handed to
 * AppUtils.updateNotificationToken.
 */
package sybevel.posteapp.appposteid.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import app.authmodel.AuthMode;
import app.authmodel.AuthTransaction;
import app.support.AppUtils;
import common.util.text.log.AppLog;

import sybevel.posteapp.appposteid.authorize.AuthorizeActV4;
import sybevel.posteapp.appposteid.authorize.underageauth.AuthorizeUnderAgeAct;

public class PosteIdFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = PosteIdFirebaseMessagingService.class.getSimpleName();

    /**
     * Copies known data keys into a fresh AuthTransaction: title into requestId, body into
     * sessionId, icon into payload, and transactionID, clusterID and type through their setters.
     * An absent key leaves the matching field at whatever AuthTransaction sets by default.
     */
    public final AuthTransaction parseMessage(RemoteMessage remoteMessage) {

        AuthTransaction mpush = new AuthTransaction();

        if (remoteMessage.getData() != null) {

            String notificationTitle = "";
            String notificationBody = "";
            String notificationIcon = "";
            String notificationSound = "";

            if (remoteMessage.getData().get("title") != null) {
                notificationTitle = remoteMessage.getData().get("title");
                mpush.requestId = notificationTitle;
            }

            if (remoteMessage.getData().get("body") != null) {
                notificationBody = remoteMessage.getData().get("body");
                mpush.sessionId = notificationBody;
            }

            if (remoteMessage.getData().get("icon") != null) {
                notificationIcon = remoteMessage.getData().get("icon");
                mpush.payload = notificationIcon;
            }

            if (remoteMessage.getData().get("sound") != null) {
                notificationSound = remoteMessage.getData().get("sound");
            }

            //retrieve transactionID if exists
            if (remoteMessage.getData().get("transactionID") != null) {
                mpush.setJti(remoteMessage.getData().get("transactionID"));
            }

            if (remoteMessage.getData().get("clusterID") != null) {
                mpush.setClusterID(remoteMessage.getData().get("clusterID"));
            }

            // retrieve notification type
            try {
                // A type that setType rejects with IllegalArgumentException is caught here, so the
                // rest of the parsed message is still returned.
                if (remoteMessage.getData().get("type") != null) {
                    mpush.setType(remoteMessage.getData().get("type"));
                }
            } catch (IllegalArgumentException e) {
                AppLog.message("notification type unknown: ").append(e.getLocalizedMessage()).toString();
            } catch (Exception e) {
                AppLog.log(e, AppLog.message(""));
            }
        }
        return mpush;

    }

    /**
     * Posts an information notification on the "Informazione" channel, with the body as both short
     * text and expandable big text. It sets no content intent, so a tap only dismisses it through
     * auto-cancel.
     */
    public final void showInfoNotification(RemoteMessage remoteMessage){

        AuthTransaction mpush = parseMessage(remoteMessage);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(mpush.sessionId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(mpush.requestId)
                .setContentText((CharSequence) mpush.sessionId)
                .setStyle(style)
                .setAutoCancel(true)
                .setChannelId("Informazione");
        // The icon key names a drawable in this package. An empty value or "defaultIcon" (any
        // case) selects the fixed default icon. A name that getIdentifier cannot resolve returns 0
        // and leaves the small icon unset.
        if (!mpush.payload.equals("") && !mpush.payload.equalsIgnoreCase("defaultIcon")){
            String idIcon = mpush.payload;
            String pkg = getPackageName();
            int drawableId = getResources().getIdentifier(idIcon, "drawable", pkg);
            if (drawableId !=0) {
                builder.setSmallIcon(drawableId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getResources().getDrawable(drawableId, getTheme());
                } else {
                    getResources().getDrawable(drawableId);
                }
            }
        }
        else builder.setSmallIcon(2131230920);

        int color = Color.BLUE;
        int onMS = 500;
        int offMS = 500;
        // Blue notification light, 500 ms on and 500 ms off, plus the default notification sound.
        builder.setLights(color, onMS, offMS);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Gets an instance of the NotificationManager service

        NotificationManager mNotifyMgr = createNotificationChannel("Informazione", getString(2131755874));

        // Same id as in showAuthorizationNotification, so notify replaces the notification rather
        // than stacking it.
        int mNotificationId = 12369;
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, builder.build());

        // A local broadcast, so only receivers registered in this app process through
        // LocalBroadcastManager learn that a push arrived.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("PUSH_RECEIVED"));
    }

    /**
     * Posts a notification on the "Autorizzazione" channel. A tap opens an authorization screen
     * that carries the parsed AuthTransaction as the "pushBean" extra.
     */
    public final void showAuthorizationNotification(RemoteMessage remoteMessage) {

        AuthTransaction mpush = parseMessage(remoteMessage);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(mpush.requestId)
                .setContentText((CharSequence) mpush.sessionId)
                .setAutoCancel(true)
                .setChannelId("Autorizzazione");
        if (!mpush.payload.equals("") && !mpush.payload.equalsIgnoreCase("defaultIcon")){
            String idIcon = mpush.payload;
            String pkg = getPackageName();
            int drawableId = getResources().getIdentifier(idIcon, "drawable", pkg);
            if (drawableId !=0) {
                builder.setSmallIcon(drawableId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getResources().getDrawable(drawableId, getTheme());
                } else {
                    getResources().getDrawable(drawableId);
                }
            }
        }
        else builder.setSmallIcon(2131230920);

        Intent resultIntent = new Intent();
        // The type that parseMessage set picks the screen. UNDERAGE opens AuthorizeUnderAgeAct; a
        // null or any other mode opens AuthorizeActV4.
        AuthMode authMode = AuthMode.fromValue(mpush.getType());
        if (authMode != null && authMode == AuthMode.UNDERAGE)
            resultIntent.setClass(this, AuthorizeUnderAgeAct.class);
        else
            resultIntent.setClass(this, AuthorizeActV4.class);
        resultIntent.putExtra("pushBean", mpush);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Puts the parent activities declared for AuthorizeActV4 ahead of the target intent, so
        // Back walks up that chain even when the underage screen is opened.
        stackBuilder.addParentStack(new ComponentName(this, AuthorizeActV4.class));
        stackBuilder.addNextIntent(resultIntent);

        int color = Color.BLUE;
        int onMS = 500;
        int offMS = 500;
        builder.setLights(color, onMS, offMS);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // FLAG_IMMUTABLE is added from Android 12 on, where a PendingIntent must declare its
        // mutability. FLAG_UPDATE_CURRENT lets a newer push replace the extras of an existing
        // PendingIntent with request code 0.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        // Guards the intents[0] access below. With the target intent added above, the count is at
        // least one.
        if (stackBuilder.getIntentCount() == 0) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        }
        // getIntents returns the stack root first. The root is rewritten with NEW_TASK, CLEAR_TASK
        // and TASK_ON_HOME, so a tap clears any existing task for it and Back from the root
        // returns to the home screen.
        Intent[] intents = stackBuilder.getIntents();
        // the first intent starts a fresh task
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        PendingIntent resultPendingIntent = PendingIntent.getActivities(this, 0, intents, flags, null);

        builder.setContentIntent(resultPendingIntent);
        // The channel is registered just before posting, so notify always has its channel on
        // Android 8 and later.
        NotificationManager mNotifyMgr = createNotificationChannel("Autorizzazione", getString(2131755873));


        int mNotificationId = 12369;
        // Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, builder.build());

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("PUSH_RECEIVED"));
    }
    /**
     * The served Firebase delivers a refreshed token here (PosteIdFireBaseInstanceIdService's
     * onTokenRefresh is no longer called), and it is saved the same way.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        AppUtils.updateNotificationToken(getApplicationContext(), refreshedToken);
    }

    /**
     * Any exception thrown while parsing or posting is caught and logged, so a malformed push does
     * not propagate out of this callback.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage != null) {
            remoteMessage.getData();
            try {

                // An absent or empty transactionID routes to the information notification; any
                // other value is treated as an authorization request.
                if (remoteMessage.getData().get("transactionID") != null &&
                        !"".equals(remoteMessage.getData().get("transactionID")))
                    showAuthorizationNotification(remoteMessage);
                else
                    showInfoNotification(remoteMessage);


            } catch (Exception e) {
                String exceptionMessage = "";
                exceptionMessage = AppLog.message(exceptionMessage).append(e.getMessage()).toString();
                AppLog.log(e, AppLog.message(exceptionMessage));
            }
        }
    }


    /**
     * Returns the system NotificationManager. On Android 8 and later it first registers a
     * high-importance channel whose description equals its name. For an id that already exists,
     * the platform updates only name and description and keeps the user's settings.
     */
    public final NotificationManager createNotificationChannel(String channelId, String channelname)
    {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(channelId,
                    channelname,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelname);
            mNotificationManager.createNotificationChannel(channel);
        }
        return mNotificationManager;
    }
}
