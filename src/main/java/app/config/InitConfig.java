/*
 * Holds the settings used to initialize the app: service URL, app name and id, notification token,
 * keyIn and ivIn strings, the activity, a certificate list and a flag to skip SSL. toString prints
 * every field.
 */
package app.config;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class InitConfig {
    public String serviceUrl;
    public String appName;
    public String appId;
    public String notificationToken;

    public String keyIn;
    public String ivIn;
    public Activity activity;

    /**
     * Starts as an empty list rather than null.
     */
    public List<String> certificateList =new ArrayList<>();
    /**
     * Defaults to false, so SSL is not skipped unless a caller sets this flag.
     */
    public boolean skipSsl=false;


    @Override
    public String toString() {
        return "InitConfig{" +
                "serviceUrl='" + serviceUrl + '\'' +
                ", appName='" + appName + '\'' +
                ", appID='" + appId + '\'' +
                ", notificationToken='" + notificationToken + '\'' +
                ", keyIn='" + keyIn + '\'' +
                ", ivIN='" + ivIn + '\'' +
                ", activity=" + activity +
                ", skipSLL=" + skipSsl +
                ", certificateList=" + certificateList +
                '}';
    }
}
