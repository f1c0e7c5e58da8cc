package app.support;

import java.util.List;
import java.util.Map;

import app.task.step.TriState;
import sybevel.posteapp.appposteid.menu.NavMenuBuilder;
import sybevel.posteapp.appposteid.models.appregistry.appconfig.AppsPoste;
import sybevel.posteapp.appposteid.models.appregistry.appconfig.MoreServiceInfo;
import sybevel.posteapp.appposteid.models.appregistry.appconfig.ResetPasswordNoSMS;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.models.messages.Message;

/**
 * State of the running app, shared by all screens (one instance per process).
 */
public class AppState {
    private static AppState instance;

    // ---- start-up checks (app/task/step) ----
    /** The device is enrolled/activated (set by DeviceInfoTask, cleared by RegisterCheckTask). */
    public boolean dialogShown;
    /** Registration check result: TRUE registered, FALSE to activate, NOT_SET done/unknown. */
    public TriState mode = TriState.NOT_SET;
    public boolean forceUpdate;
    /** Error text of a pending action from the app check, or null. */
    public String pendingAction;
    /** URL to show after the checks, or null. */
    public String pendingUrl;
    public boolean paused;

    // ---- app configuration (AppConfigTask) ----
    public List<AppsPoste> apps;
    /** Password rules shown on the change-password screen. */
    public List<String> serviceNames;
    /** Change-password error texts by code. */
    public Map<String, String> extras;
    public MoreServiceInfo moreServiceInfo;
    public ResetPasswordNoSMS resetPasswordInfo;
    /** TOTP interval in seconds. */
    public int timeoutSeconds = 120;
    /** TOTP length in digits (TotpFragment's own default). */
    public int maxRetries = 6;
    /** Seconds between app-rating prompts (0 = default). */
    private long timestamp;

    // ---- session ----
    /** The login session (access token); null when logged out or expired. */
    public TrackingData trackingData;
    private boolean sessionActive;
    public ChallengeV4Res challengeResponse;
    public List<Message> messages;
    /** Phone number / text shown under the user label (X-TEL). */
    public String lastMessage;
    /** Header subtitle of the home screen. */
    public String message = "";
    /** Index of the selected drawer row. */
    public int sessionCount;
    public NavMenuBuilder navMenuBuilder;
    /** Register token from the OTP step, used by the SH3 enrolment. */
    public String lastError;
    public String defCert;
    public String userUnID;

    // ---- fields of the older screens (enrolment, settings, authorization) ----
    public boolean pidBlocked;
    public boolean loggedIn;
    public boolean enrolled;
    public boolean certificateReady;
    public boolean enrollmentCompleted;
    public boolean migrating;
    public boolean quaterenEnrolled;
    public boolean sh2Enrolled;
    public boolean sh3Enrolled;
    public boolean setupCompleted;
    public boolean deviceEnrolled;
    public boolean deviceRegistered;
    public String deviceToken;
    public String dummyUserPid;
    public String dummyUserPassword;
    public String encodedPid;
    public String pid;

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /** A user session (access token) is present. */
    public boolean isConnected() {
        return trackingData != null && trackingData.accessToken != null && !"".equals(trackingData.accessToken);
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean active) {
        sessionActive = active;
    }

    public void setAuthorized(boolean authorized) {
        sessionActive = authorized;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
