// Stand-in for the device's start of the app process (host): Android creates the content providers
// of the manifest before the app runs; Robolectric does not, so boot() creates the library's
// FirebaseInitProvider declared in AndroidManifest.xml, which starts FirebaseApp from the app's res
// values, and gives the device a network with internet. Use it with the host shadows (Play services, push token):
//   @Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
package host;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

public final class HostDevice {

    public static final String FIREBASE_INIT_AUTHORITY = "sybevel.posteapp.appposteid.firebaseinitprovider";

    /**
     * The device's CA store, as the host JVM reads it: the app puts Spongy Castle first among the
     * security providers (JweHelper, CryptoUtils), and its PKCS12 store will not load the JVM's CA
     * file without a password, which breaks every TLS set-up after it (Conscrypt, OkHttp's
     * platform). The JDK's own JKS type reads that file as Android reads its CA store.
     */
    public static void configureTrustStore() {
        if (System.getProperty("javax.net.ssl.trustStoreType") == null) {
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        }
    }

    /** Call in @Before: a fresh process start for this test's Application. */
    public static void boot() {
        configureTrustStore();
        // The natives of the served packages (Tesseract through JavaCPP) stay the host JVM's ones,
        // whatever the VM's name says below.
        if (System.getProperty("org.bytedeco.javacpp.platform") == null) {
            System.setProperty("org.bytedeco.javacpp.platform", org.bytedeco.javacpp.Loader.getPlatform());
        }
        // The device's VM: Retrofit (and OkHttp) take their Android platform, which hands the
        // callbacks to the main thread, only on Dalvik.
        System.setProperty("java.vm.name", "Dalvik");
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, FIREBASE_INIT_AUTHORITY);
        connectToInternet(true);
    }

    /** The device's network: its active network has (or lacks) the internet capability. */
    public static void connectToInternet(boolean connected) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (connected) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private HostDevice() {
    }
}
