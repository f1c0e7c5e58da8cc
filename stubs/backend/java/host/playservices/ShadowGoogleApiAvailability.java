// Stand-in for the Google Play services app of a device (host service): under Robolectric no
// com.google.android.gms package is installed, so this shadow of the real GoogleApiAvailability
// answers as a device that has an up-to-date Play services. The app's check stays as written; a
// test can set another status (e.g. ConnectionResult.SERVICE_MISSING) to run the app's error branch.
package host.playservices;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    public static volatile int status = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return status;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return status;
    }

    @Resetter
    public static void reset() {
        status = ConnectionResult.SUCCESS;
    }
}
