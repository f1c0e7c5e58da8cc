// Stand-in for the push delivery of a device's Google Play services (host service): a data message
// reaches the app as Play services sends it, the broadcast com.google.android.c2dm.intent.RECEIVE to
// the app's FCM receiver (the served library's FirebaseInstanceIdReceiver, declared in the manifest),
// and a new token as the library hands it on (NEW_TOKEN). The library then binds the app's messaging
// service; Robolectric creates no service for a binding, so this plays the system's part: it creates
// the app's service for com.google.firebase.MESSAGING_EVENT and hands its binder to the connection.
package host.firebase;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class PushDelivery {

    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** The project's sender id, as the FCM server puts it in "from". */
    public static final String SENDER = "100000000001";

    private PushDelivery() {
    }

    /** Play services delivers a data message (these keys and values) to the app. */
    public static void deliver(Map<String, String> data) throws Exception {
        Application app = bindMessagingService();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        intent.putExtra("from", SENDER);
        intent.putExtra("google.message_id", "0:" + System.nanoTime());
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        app.sendBroadcast(intent);
    }

    /** Firebase has a new token for the app: the library hands it to the messaging service. */
    public static void refreshToken(String token) throws Exception {
        Application app = bindMessagingService();
        ShadowFirebaseInstanceId.token = token;
        new FcmBroadcastProcessor(app).process(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    /** The system's part of a binding: the app's messaging service, created, answers it. */
    static Application bindMessagingService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(MESSAGING_EVENT).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(bind, 0);
        Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, type), service.onBind(bind));
        return app;
    }
}
