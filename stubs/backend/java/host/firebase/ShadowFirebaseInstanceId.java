// Stand-in for the push-token service of a device's Google Play services (host service): the real
// FirebaseInstanceId asks the Play services app for the token, which is absent under Robolectric,
// so this shadow answers with a token as that service would hand one to this app installation.
// A test can set token to null (no token yet) or to a new value (token refresh).
package host.firebase;

import com.google.firebase.iid.FirebaseInstanceId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    public static final String DEVICE_TOKEN = "test-push-token:APA91bTestOnly0000000000000000000000000";

    public static volatile String token = DEVICE_TOKEN;

    @Implementation
    protected String getToken() {
        return token;
    }

    @Resetter
    public static void reset() {
        token = DEVICE_TOKEN;
    }
}
