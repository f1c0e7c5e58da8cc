package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;

/**
 * Host services the start-up chain needs: FirebaseApp started from the app's res values by the
 * library's own init provider, FirebaseInstanceId available; Play services present (stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class HostServicesTest {

    @Test
    public void firebaseAndPlayServicesAnswerAsOnADevice() throws Exception {
        HostDevice.boot();
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(FirebaseApp.getApps(app).isEmpty());
        assertEquals("test-only-project", FirebaseApp.getInstance().getOptions().getProjectId());
        assertNotNull(FirebaseInstanceId.getInstance());
        assertEquals(ShadowFirebaseInstanceId.DEVICE_TOKEN, FirebaseInstanceId.getInstance().getToken());

        assertEquals(ConnectionResult.SUCCESS, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app));
        ProviderInstaller.installIfNeeded(app);
        assertEquals(1, ShadowProviderInstaller.installs);
    }
}
