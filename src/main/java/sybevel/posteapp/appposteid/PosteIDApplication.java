/*
 * Sets up the MobileCore analytics SDK when the app process starts. It binds the core to this
 * Application, takes the log level from a string resource and registers the analytics, user
 * profile, identity, lifecycle and signal extensions. It then starts the core, and the start
 * callback configures it with the app ID resource and switches the tracker on.
 */
package sybevel.posteapp.appposteid;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.UserProfile;

import app.support.AnalyticsHelper;
import app.support.AnalyticsTracker;

public class PosteIDApplication extends BasePosteIDApplication {


    /**
     * Shared AnalyticsHelper instance, created when this class is loaded.
     */
    public static AnalyticsHelper config = AnalyticsHelper.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            MobileCore.setApplication(this);
            // The log_level resource must spell a LoggingMode constant exactly, such as DEBUG;
            // otherwise valueOf throws IllegalArgumentException.
            MobileCore.setLogLevel(LoggingMode.valueOf(getResources().getString(R.string.log_level)));
            // The extensions are registered before MobileCore.start, so the core knows them when
            // it starts.
            Analytics.registerExtension();
            UserProfile.registerExtension();
            Identity.registerExtension();
            Lifecycle.registerExtension();
            Signal.registerExtension();
            MobileCore.start(new AdobeCallback() {
                @Override
                public void call(Object o) {
                    String appId = getResources().getString(R.string.adobe_app_id);
                    MobileCore.configureWithAppID(appId);
                    // Tracking stays disabled until this callback runs.
                    AnalyticsTracker.getInstance().enabled = true;
                }
            });

        } catch (InvalidInitException e) {
            // Only InvalidInitException is caught here; the app then keeps running without the
            // analytics setup.
            e.printStackTrace();
        }



    }

}
