// Stand-in for the security provider update of a device's Google Play services (host service):
// under Robolectric there is no Play services package to load the provider from, so this shadow of
// the real ProviderInstaller answers as a device whose provider is up to date (nothing to install).
// A test can make it throw (repairable or not available) to run the app's error branches.
package host.playservices;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ProviderInstaller.class)
public class ShadowProviderInstaller {

    /** 0 = up to date; otherwise the connection status code of the error thrown. */
    public static volatile int errorCode = 0;
    public static volatile boolean repairable = false;
    public static volatile int installs = 0;

    @Implementation
    protected static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
        installs++;
        if (errorCode != 0) {
            if (repairable) {
                throw new GooglePlayServicesRepairableException(errorCode, "Aggiornare Google Play services", null);
            }
            throw new GooglePlayServicesNotAvailableException(errorCode);
        }
    }

    @Resetter
    public static void reset() {
        errorCode = 0;
        repairable = false;
        installs = 0;
    }
}
