/*
 * Runs the approval or refusal of an under-age authorization request that arrives as a serialized
 * Transaction in the launching intent. onCreate checks the transaction. It then either dispatches
 * the TaskManager setup, whose onResults leads to requestChallenge, or requests the challenge
 * directly. A valid challenge goes to ExpiryDateFragment, then ChallengeFragment, then a PIN or
 * fingerprint fragment; onPinSubmit signs the challenge and posts the authorization, while the
 * deny paths go through DenyPresenter. Results come back through onError and onDenyResult, which
 * pick a MultiUseFragment screen whose button targets (99, 100, 110) return through
 * onButtonClicked. The public fields carry state between these callbacks, and most of them are
 * saved across recreation.
 */
package sybevel.posteapp.appposteid.authorize.underageauth;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import sybevel.posteapp.appposteid.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sca.client.ScaLibrary;
import app.auth.device.AuthMethod;
import app.auth.device.ExtendedDeviceInfo;
import sca.client.request.SignRequest;

import app.auth.fragment.AuthHost;
import app.auth.fragment.AuthMode;
import app.auth.fragment.FingerprintAuthFragment;
import app.underage.ui.AzResponseCallback;
import app.underage.ui.ChallengeCallback;
import app.underage.ui.ChallengeFragment;
import app.underage.ui.ChallengePresenter;
import app.underage.ui.DenyPresenter;
import app.underage.ui.ExitOnClickListener;
import app.underage.ui.ExpiryDateFragment;
import app.ui.dialog.MultiUseArgs;
import app.ui.dialog.MultiUseFragment;
import app.fingerprint.FingerprintHelper;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.support.AnalyticsHelper;
import app.support.AppState;
import app.support.AppUtils;
import app.task.ActivityHolder;
import app.task.ResultCallback;
import app.task.TaskManager;
import app.task.TaskResult;
import app.task.step.RegisterCheckTask;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.authorize.AuthorizeV4Fragment;
import sybevel.posteapp.appposteid.fingerprint.PinKeyGenerator;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.restclient.IActionsUnderage;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;
import sybevel.posteapp.appposteid.welcome.WelcomeAct;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the listener interfaces of the fragments, presenters and TaskManager, so each step of
 * the flow calls back into this one activity instead of into separate handlers.
 */
public class AuthorizeUnderAgeAct extends NoMenuAct implements ExpiryDateFragment.ExpiryDateActions, MultiUseFragment.MultiUseListener, ChallengeFragment.ChallengeActions, ResultCallback, DenyPresenter.DenyListener, ChallengePresenter.ChallengeListener, AuthHost {

    public static final String TAG = AuthorizeUnderAgeAct.class.getSimpleName();

    /**
     * Comes only from the "pushBean" intent extra or from saved state. Its jti is sent as the
     * challenge request id, and its clusterID picks the server cluster unless the challenge
     * supplies one.
     */
    public Transaction transaction;
    /**
     * Copied from the useFingerprint flag in onPinSubmit; true sends AuthMethod.FINGER as
     * authzTool, false sends AuthMethod.POSTEID.
     */
    public boolean fingerprintAuthorized;
    /**
     * Kept after submission so that action 99 can hand the same PIN to FingerprintAuthFragment for
     * enrollment.
     */
    public String pinCode;
    /**
     * Mirrors whether the progress indicator should be showing; onResume shows it again when this
     * is still true.
     */
    public boolean loading = false;
    /**
     * Starts true and is overwritten only when the challenge carries a non-null fingerprint flag.
     * It decides the fragment in onAcceptClicked, the key cleanup on PIN-ERR-3 and the enrollment
     * offer on action 99.
     */
    public boolean fingerprintEnabled = true;
    /**
     * Set from the challenge's isMobile string. When true, most result screens are built without a
     * primary button, so the user gets no in-app target to continue.
     */
    public boolean mobileBrowser = false;
    /**
     * Set to true only by the confirm and denied dialogs, and cleared by the error paths. Action
     * 99 offers fingerprint enrollment only while it is true.
     */
    public boolean resultPending = false;
    /**
     * Null until handleChallenge accepts a response; it is then the source of every field sent
     * with the signature.
     */
    public ChallengeUAgeRes challenge = null;
    /**
     * Stays 0 unless ExpiryDateFragment reports a date through onExpiryDateSelected. The value is
     * sent unchanged as "expiration".
     */
    public long expireDateTime = 0L;
    /**
     * Typed as app.auth.fragment.AuthMode, not the app.authmodel.AuthMode used for the transaction
     * type check. Only QRCODE changes behaviour, in the challenge-not-found case.
     */
    public AuthMode startPoint = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both inherited flags are set before super.onCreate, so the base class's onCreate already
        // sees them set.
        sessionExpired = true;
        welcomeDismissed = true;
        super.onCreate(savedInstanceState);
        final AppState state = AppState.getInstance();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any pending notification posted under this fixed id before the request is shown.
        mNotificationManager.cancel(12369);

        boolean error = false;
        // The transaction is read only from the "pushBean" extra. A missing intent, missing extras
        // or a missing key each mark the request as an error.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("pushBean")) {
                transaction = (Transaction) getIntent().getExtras().getSerializable("pushBean");
                String jti = "jti: " + transaction.getJti();
                String clusterId = "clusterID: " + transaction.getClusterID();
            } else {
                error = true;
            }
        } else {
            error = true;
        }

        // Also rejects a transaction whose type is null, empty, or maps through
        // app.authmodel.AuthMode.fromValue to anything other than UNDERAGE. For example, a type
        // that maps to another mode ends in the same empty_transaction error as a missing extra.
        if (transaction == null || transaction.getType() == null || "".equals(transaction.getType()) || app.authmodel.AuthMode.fromValue(transaction.getType()) != app.authmodel.AuthMode.UNDERAGE)
            error = true;

        // After an empty-transaction error onCreate returns, so neither the setup nor the
        // challenge request starts.
        if (error) {
            onError(false, "empty_transaction", "app_error");
            return;
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            // The start point is optional. Without the key it stays null, and case 6 in
            // handleErrorCode then shows the plain setup error.
            if (getIntent().getExtras().containsKey("AUTH_STARTPOINT_TYPE_KEY"))
                startPoint = (AuthMode) getIntent().getExtras().getSerializable("AUTH_STARTPOINT_TYPE_KEY");
        }

        // If the app is not paused, the full setup runs first and only its success path requests
        // the challenge. Otherwise the challenge is requested at once.
        if (!state.isPaused()) {
            loadAppConfig();
        } else {
            requestChallenge();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so the values restored here overwrite whatever onCreate read from
        // the intent. pinCode, fingerprintEnabled, loading and resultPending are not saved, so
        // they return to their initial values.
        super.onRestoreInstanceState(savedInstanceState);
        transaction = (Transaction) savedInstanceState.getSerializable("pushBean");
        challenge =  (ChallengeUAgeRes)savedInstanceState.getSerializable("CHALLENGE_KEY");
        fingerprintAuthorized = savedInstanceState.getBoolean("IS_FINGERPRINT_AUTHORIZED_KEY");
        mobileBrowser = savedInstanceState.getBoolean("IS_MOBILE_BROWSER_KEY");
        expireDateTime = savedInstanceState.getLong("AUTH_EXPIRE_DATE_TIME_KEY");
        startPoint = (AuthMode) savedInstanceState.getSerializable("AUTH_STARTPOINT_TYPE_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request that was still running when the activity left the foreground gets its progress
        // indicator back on return.
        if (loading) showProgress(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onRestoreInstanceState. "pushBean" and
        // "AUTH_STARTPOINT_TYPE_KEY" are also the intent extra names read in onCreate.
        outState.putSerializable("pushBean", transaction);
        outState.putSerializable("CHALLENGE_KEY", challenge);
        outState.putBoolean("IS_FINGERPRINT_AUTHORIZED_KEY", fingerprintAuthorized);
        outState.putBoolean("IS_MOBILE_BROWSER_KEY", mobileBrowser);
        outState.putLong("AUTH_EXPIRE_DATE_TIME_KEY", expireDateTime);
        outState.putSerializable("AUTH_STARTPOINT_TYPE_KEY", startPoint);
    }

    @Override
    public void onCancelled() {
        // Drops the shared cookies and tracking data before switching to LoginAct, then finishes
        // so that Back does not return to this request.
        SharedCookieJar.getInstance().clear();
        AppState.getInstance().trackingData = null;
        Intent intent = new Intent(this, LoginAct.class);
        startActivity(intent);
        finish();
    }

    /**
     * Marks SH3 enrollment as not completed and resets dialogShown. That flag gates
     * requestChallenge and onPinSubmit, so later requests get the dialog or sh_error path.
     * Exceptions in the preference or shortcut steps are swallowed, and cookies and tracking data
     * are cleared in every case.
     */
    public void clearSessionData() {
        try {
            SharedPreferences prefs = this.getSharedPreferences("cert_preferences", MODE_PRIVATE);
            // commit writes synchronously, so the flag is stored before onCancelled opens the
            // login screen.
            prefs.edit().putBoolean("SH3_ENROLLMENT_COMPLETED", false).commit();
            AppState.getInstance().dialogShown = false;
            // ShortcutManager exists only from API 25 (N_MR1), hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                try {
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                    shortcutManager.removeAllDynamicShortcuts();
                } catch (Exception ex) {
                    String toAutolog = "" + ex.getLocalizedMessage();
                }
            }
        } catch (Exception ex) {
            String message = "" + ex.getLocalizedMessage();
        }
        SharedCookieJar.getInstance().clear();
        AppState.getInstance().trackingData = null;
    }

    /**
     * dialogShown gates the whole challenge flow. When it is false, only a dialog is shown, with
     * dismiss code 100; its button target 100 goes to proceedToHomeOrLogin. The button and target are
     * added only outside the mobile browser.
     */
    public void requestChallenge() {
        // Progress is turned on before the dialogShown check. Each branch that does not reach the
        // network call turns it off again itself.
        loading = true;
        showProgress(true);
        if (AppState.getInstance().dialogShown) {
            if (transaction != null) {
                // The presenter is built with this activity as both context and listener. Its
                // errors therefore come back through onChallengeError, and a good response comes
                // back through onChallengeReceived.
                ChallengePresenter challengePresenter = new ChallengePresenter(this, this);
                Activity activity = challengePresenter.activityRef.get();
                if (activity != null) {
                    try {
                        Map<String, Object> data = new HashMap<>();
                        // The transaction jti is sent as the request id. String concatenation
                        // turns a null jti into the text "null" rather than failing.
                        data.put("rid", "" + transaction.getJti());
                        // AppUtils.requestWithParams turns the map into a text payload that is
                        // posted as a text/plain body.
                        String header = AppUtils.requestWithParams(activity.getApplicationContext(), "login", data);
                        RetrofitFactory factory = RetrofitFactory.getInstance(activity.getApplicationContext());
                        // The cluster is taken from the transaction here. onPinSubmit sets it
                        // again, preferring the challenge's own cluster id.
                        ServerConfig.getInstance().setClusterId(transaction.getClusterID());
                        factory.createService("https://id.service.example", IActionsUnderage.class, GsonConverterFactory.create(), false)
                                .getChallenge(RequestBody.create(MediaType.parse("text/plain"), header)).enqueue(new ChallengeCallback(challengePresenter));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any failure while building or enqueuing the call is reported as
                        // be_request with type app_error, so reportError sends no signal for it.
                        challengePresenter.listener.onChallengeError(false, "be_request", "app_error");
                    }
                } else {
                    challengePresenter.listener.onChallengeError(false, "generic_error", "app_error");
                }
            } else {
                showProgress(false);
                loading = false;
                onError(false, "empty_transaction", "app_error");
            }
        } else {
            // Without dialogShown no request is made. This branch only stops the progress
            // indicator and shows the static screen described above.
            showProgress(false);
            loading = false;
            resultPending = false;
            MultiUseArgs args = new MultiUseArgs();
            args.backgroundRes = 2131099677;
            args.hasToolbar = true;
            args.imageRes = 2131230967;
            args.titleRes = 2131756061;
            args.titleBarTextRes = 2131756061;
            args.subtitleRes = 2131755762;
            if (!mobileBrowser) {
                args.primaryStyle = 1;
                args.primaryText = 2131755328;
                args.primaryTarget = 100;
                args.hasPrimary = true;
            }
            // This activity's onDismissed is empty, so this dismiss code has no effect through
            // this class.
            args.dismissCode = 100;
            showDialogFragment(args);
        }
    }

    /**
     * Accepts the response only when signatureSrv is non-null, opaque is not empty, and randK and
     * the under-age description are both non-null and non-empty. A response failing any check
     * becomes payload_not_valid with the notify type, which makes reportError send an error
     * signal.
     */
    public void handleChallenge(ChallengeUAgeRes challengeRes) {
        showProgress(false);
        loading = false;
        if (!"".equals(challengeRes) && challengeRes.getSignatureSrv() != null && !"".equals(challengeRes.getOpaque()) && challengeRes.getRandK() != null
                && !"".equals(challengeRes.getRandK()) && challengeRes.getTransactionDescriptionUnderAge() != null
                && !"".equals(challengeRes.getTransactionDescriptionUnderAge())) {
            this.challenge = challengeRes;
            // Boolean.parseBoolean is case-insensitive: "TRUE" gives true, while any other
            // non-empty text, such as "yes", gives false. A null or empty value leaves
            // mobileBrowser unchanged.
            if (this.challenge.isMobile() != null && !"".equals(this.challenge.isMobile())) {
                mobileBrowser = Boolean.parseBoolean(this.challenge.isMobile());
            }
            // isFingerprint is a nullable Boolean. Null keeps the current value, which starts out
            // true.
            if (this.challenge.isFingerprint() != null) {
                fingerprintEnabled = this.challenge.isFingerprint();
            }
            // The expiry fragment is added on top of the container without a back stack entry. Its
            // choice reaches this activity through onExpiryDateSelected.
            ExpiryDateFragment expiryDateFragment = ExpiryDateFragment.newInstance(this.challenge, this);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, expiryDateFragment, ExpiryDateFragment.TAG);
            ft.commit();
        } else {
            onError(false, "payload_not_valid", "app_error_notify_to_be");
        }
    }

    @Override
    public void onChallengeReceived(ChallengeUAgeRes challengeRes) {
        // The challenge presenter's success callback; it goes through the same validation as any
        // other response.
        handleChallenge(challengeRes);
    }

    @Override
    public void onCancelClicked() {
        // Cancelling before authorization is sent to the server as a denial of the transaction.
        // The outcome arrives in onDenyResult.
        showProgress(true);
        loading = true;
        DenyPresenter denyPresenter = new DenyPresenter(this, this);
        denyPresenter.deny2(transaction) ;
    }

    @Override
    public void onPinRequired() {
        // A PIN request in this flow is handled as a denial, in the same way as onCancelClicked
        // and onDenyClicked.
        showProgress(true);
        loading = true;
        DenyPresenter denyPresenter = new DenyPresenter(this, this);
        denyPresenter.deny2(transaction);
    }

    @Override
    public void onAcceptClicked() {
        Fragment fragment = null;
        // Below API 23 (M), or when the challenge turned fingerprint off, the PIN fragment
        // AuthorizeV4Fragment is used; otherwise FingerprintAuthFragment. Either one reports back
        // through onPinSubmit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !fingerprintEnabled) {
            fragment = new AuthorizeV4Fragment();
        } else {
            fragment = new FingerprintAuthFragment();
        }

        Bundle data = new Bundle();
        // The PIN for enrollment is null here, which distinguishes authorization from the
        // enrollment launch in handleActionCode, where the stored pinCode is passed.
        data.putBoolean("UNDERAGE_AUTH_KEY", true);
        data.putSerializable("PAYLOAD_KEY_UNDERAGE", challenge);
        data.putString("PINCODE_FOR_ENROLL_FINGERPRINT", null);
        fragment.setArguments(data);
        try {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, fragment);
            // fade transition
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // The back stack entry always uses AuthorizeV4Fragment.TAG, even when the fingerprint
            // fragment is the one shown. Back removes the auth fragment and shows the challenge
            // screen again.
            ft.addToBackStack(AuthorizeV4Fragment.TAG);
            // commitAllowingStateLoss does not throw after onSaveInstanceState, though the change
            // may then be lost on recreation.
            ft.commitAllowingStateLoss();
        } catch (Exception ex) {
            // If the fragment cannot be shown, the activity finishes without reporting to the
            // server.
            String message = "" + ex.getLocalizedMessage();
            finish();
        }
    }

    @Override
    public void onConfirmClicked() {
        // The challenge details screen is added on top with a back stack entry, so Back returns to
        // the expiry date screen.
        ChallengeFragment challengeFragment = ChallengeFragment.newInstance(challenge, this);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, challengeFragment);
        // fade transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(ChallengeFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onDenyClicked() {
        showProgress(true);
        loading = true;
        DenyPresenter denyPresenter = new DenyPresenter(this, this);
        denyPresenter.deny2(transaction);
    }

    @Override
    public void onDenyResult(boolean success, String errorCode, String errorType) {
        loading = false;
        showProgress(false);
        // The challenge is published to AppState whatever the outcome, as onError also does.
        AppState.getInstance().challengeResponse = challenge;
        if (success) {
            // A successful denial shows the denied screen, whose button target 100 skips the
            // fingerprint enrollment offer.
            showDeniedDialog();
        } else {
            handleErrorCode(errorCode, errorType);
        }
        String result = "deny result: " + success + " " + errorCode;
    }

    @Override
    public void onPinSubmit(String pinCode, boolean useFingerprint) {
        // A null or empty PIN is rejected before any signing. For example, "" gives pin_empty with
        // the notify type, so reportError signals it when a message id is known.
        if (pinCode != null && !"".equals(pinCode)) {
            this.fingerprintAuthorized = useFingerprint;
            this.pinCode = pinCode;
            showProgress(true);
            loading = true;
            // dialogShown is checked again here, so a state reset between challenge and submit
            // ends in sh_error instead of a signature.
            if (AppState.getInstance().dialogShown) {

                AuthMethod authMethod = AuthMethod.POSTEID;
                if (this.fingerprintAuthorized)
                    authMethod = AuthMethod.FINGER;

                try {
                    // The signature input combines the server signature (data), the challenge's
                    // randK (secondPart) and the PIN (firstPart); ScaLibrary.signData produces the
                    // app signature.
                    SignRequest signRequest = new SignRequest();
                    signRequest.data = challenge.getSignatureSrv();
                    signRequest.secondPart = challenge.getRandK();
                    signRequest.firstPart = this.pinCode;
                    ExtendedDeviceInfo signRes = ScaLibrary.getInstance(getApplicationContext()).signData(signRequest);

                    // Only result code 0 with a non-null model counts as a signature. Anything
                    // else is reported as sh_sign_error.
                    if (signRes.code == 0 && signRes.model != null && !"".equals(signRes)) {

                        // The authorization payload repeats the challenge fields (rid, randK,
                        // opaque, signatureSrv) next to the device id, PIN, app signature and auth
                        // method. expiration is the long from the expiry screen, 0 if none was
                        // chosen.
                        Map<String, Object> data = new HashMap<>();
                        String appRegisterID = ScaLibrary.getInstance(getApplicationContext()).loadUserData().deviceId;
                        data.put("appRegisterID", "" + appRegisterID);
                        String registerIdLog = "appRegisterID: " + appRegisterID;
                        data.put("rid", "" + challenge.getRid());
                        data.put("randK", "" + challenge.getRandK());
                        data.put("opaque", "" + challenge.getOpaque());
                        data.put("userPin", "" + this.pinCode);
                        data.put("signatureApp", signRes.model);
                        data.put("authzTool", "" + authMethod);
                        data.put("signatureSrv", "" + challenge.getSignatureSrv());
                        data.put("expiration", expireDateTime);

                        String header = AppUtils.requestWithParams(getApplicationContext(), "login", data);

                        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), header);

                        // The challenge's cluster id wins when it is non-empty. For example,
                        // transaction "A" with challenge "" gives "A", while challenge "B" gives
                        // "B". reportError uses the same order.
                        String clusterID = transaction.getClusterID();
                        if (challenge.getClusterID() != null && !"".equals(challenge.getClusterID())) {
                            clusterID = challenge.getClusterID();
                        }

                        RetrofitFactory factory = RetrofitFactory.getInstance(getApplicationContext());
                        ServerConfig.getInstance().setClusterId(clusterID);
                        // The response is handled by AzResponseCallback, which is given this
                        // activity.
                        factory.createService("https://id.service.example", IActionsUnderage.class, GsonConverterFactory.create(), false).az(body).enqueue(new AzResponseCallback(this));
                    } else {
                        onError(false, "sh_sign_error", "app_error_notify_to_be");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    onError(false, "be_request_not_valid", "app_error_notify_to_be");
                }
            } else {
                onError(false, "sh_error", "app_error_notify_to_be");
            }
        } else {
            showProgress(false);
            loading = false;
            onError(false, "pin_empty", "app_error_notify_to_be");
        }
    }

    @Override
    public void onPinAccepted(String pinCode) {

    }

    /**
     * Handles success as well as failure. success true marks the session active, installs the
     * WelcomeAct shortcut and shows the confirm screen; false goes through handleErrorCode.
     */
    @Override
    public void onError(boolean success, String errorCode, String errorType) {
        showProgress(false);
        loading = false;
        // The challenge is published to AppState before either branch, so it is already there when
        // the result screens appear.
        AppState.getInstance().challengeResponse = challenge;
        if (success) {
            AppState.getInstance().setSessionActive(true);
            // The shortcut work needs API 25 (N_MR1). Any failure is swallowed, so the confirm
            // screen still appears.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                try {
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                    shortcutManager.removeAllDynamicShortcuts();
                    Intent intent = new Intent(this, WelcomeAct.class);
                    // ShortcutInfo requires its intent to carry an action; the builder rejects an
                    // intent without one.
                    intent.setAction(Intent.ACTION_VIEW);

                    ShortcutInfo shortcut1 = new ShortcutInfo.Builder(this, getResources().getString(2131756037))
                            .setShortLabel(getResources().getString(2131755642))
                            .setLongLabel(getResources().getString(2131755587))
                            .setIcon(Icon.createWithResource(this, 2131230885))
                            .setIntent(intent)
                            .build();

                    // All dynamic shortcuts were removed just above, so this single shortcut is
                    // the only one left.
                    shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut1));
                } catch (Exception ex) {
                    String message = "" + ex.getLocalizedMessage();
                }
            }
        }

        if (success) {
            showConfirmDialog();
        } else {
            handleErrorCode(errorCode, errorType);
        }
        String result = "authorization result: " + success;
    }

    /**
     * Works in two stages: the error code string is mapped to an action code from 0 to 6, then
     * that code picks the screen. Unknown codes stay at -1 and fall to the setup error, as does a
     * null or empty code or type. Every path ends in reportError.
     */
    public void handleErrorCode(String errorCode, String errorType) {
        showProgress(false);
        loading = false;
        resultPending = false;
        if (errorType != null && !"".equals(errorType) && errorCode != null && !"".equals(errorCode)) {
            int actionCode = -1;
            switch (errorCode) {
                case "PIN-ERR-3":
                    actionCode = 0;
                    break;
                case "CERT-ERR-2":
                    actionCode = 1;
                    break;
                case "USER-ERR-2":
                    actionCode = 2;
                    break;
                case "v4_challenge_expired":
                    actionCode = 3;
                    break;
                case "net":
                    actionCode = 4;
                    break;
                case "start_setup":
                    actionCode = 5;
                    break;
                case "v4_invalid_request_challenge_not_found":
                    actionCode = 6;
                    break;
            }
            switch (actionCode) {
                case 0:
                    // On PIN-ERR-3, from API 23 with fingerprint enabled, fingerprint login is
                    // turned off while enrollment is kept, and the stored PIN key is deleted
                    // before the setup error screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintEnabled) {
                        FingerprintHelper.disableFingerprintKeepEnroll(this);
                        PinKeyGenerator.deleteStoredKey(this);
                    }
                    showSetupError();
                    break;
                case 1:
                    showDeactivateDialog();
                    break;
                case 2:
                    // USER-ERR-2 wipes the enrollment flag and session data, then returns to the
                    // login screen.
                    clearSessionData();
                    onCancelled();
                    break;
                case 3:
                    // The expired-challenge screen's button target 99 leads either to fingerprint
                    // enrollment or to home or login, as handleActionCode decides.
                    MultiUseArgs args = new MultiUseArgs();
                    args.backgroundRes = 2131099677;
                    args.imageRes = 2131230952;
                    args.titleRes = 2131755711;
                    args.subtitleRes = 2131755710;
                    if (!mobileBrowser) {
                        args.primaryStyle = 5;
                        args.primaryText = 2131755328;
                        args.primaryTarget = 99;
                        args.hasPrimary = true;
                    }
                    showDialogFragment(args);
                    AppUtils.sendTrackingEvent(getString(2131755061), getString(2131755063), getString(2131756001));
                    AppUtils.sendTrackingEvent(getString(2131755061), getString(2131755063), getString(2131756001));
                    break;
                case 4:
                    // A network error shows a plain alert whose button also ends in
                    // proceedToHomeOrLogin.
                    dismissAndShowError();
                    break;
                case 5:
                    // start_setup is the code onResults sends when setup fails. Its alert uses
                    // ExitOnClickListener instead of a MultiUseFragment target.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(2131755764).setNeutralButton(2131755595, new ExitOnClickListener(this));
                    builder.setTitle(2131755848);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    break;

                case 6:
                    // A missing challenge gets its own screen only when the flow started from a QR
                    // code. startPoint is then cleared, so a later not-found error shows the setup
                    // error.
                    if (startPoint != null && startPoint == AuthMode.QRCODE) {
                        MultiUseArgs args2 = new MultiUseArgs();
                        args2.backgroundRes = 2131099677;
                        args2.imageRes = 2131230967;
                        args2.titleRes = 2131755802;
                        args2.subtitleRes = 2131755744;
                        if (!mobileBrowser) {
                            args2.primaryStyle = 5;
                            args2.primaryText = 2131755328;
                            args2.primaryTarget = 99;
                            args2.hasPrimary = true;
                        }
                        showDialogFragment(args2);
                        AppUtils.sendTrackingEvent(getString(2131755141), getString(2131755142), getString(2131755291));
                        AppUtils.sendTrackingEvent(getString(2131755141), getString(2131755142), getString(2131755291));
                    } else {
                        showSetupError();
                    }
                    startPoint = null;
                    break;

                default:
                    showSetupError();
                    break;
            }
        } else {
            showSetupError();
        }
        // Runs for every error, even those with a null code. reportError sends a signal only for
        // the notify type.
        reportError(errorCode, errorType);
    }

    @Override
    public void onButtonClicked(int actionCode) {
        handleActionCode(actionCode);
    }

    /**
     * Routes MultiUseFragment button targets. Codes other than 99, 100 and 110 are ignored.
     */
    public void handleActionCode(int actionCode) {
        if (actionCode == 99) {
            // Enrollment is offered only from API 23, when FingerprintHelper asks for the prompt,
            // fingerprint is enabled and resultPending is set. After the confirm screen
            // resultPending is true; after a setup error it is false, so 99 goes straight to
            // proceedToHomeOrLogin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintHelper.shouldShowEnrollPrompt(this) && fingerprintEnabled && resultPending) {
                Fragment fragment = new FingerprintAuthFragment();
                Bundle arguments = new Bundle();
                arguments.putString("PINCODE_FOR_ENROLL_FINGERPRINT", pinCode);
                fragment.setArguments(arguments);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The enrollment fragment gets the PIN kept from onPinSubmit, unlike the null
                // passed in onAcceptClicked.
                ft.add(R.id.container, fragment, null);
                ft.commit();
            } else {
                proceedToHomeOrLogin();
            }
        } else if (actionCode == 100) {
            proceedToHomeOrLogin();
        } else if (actionCode == 110) {
            // Before opening DeactivateSH3ByOTPAct, cookies and tracking data are dropped as in
            // onCancelled.
            SharedCookieJar.getInstance().clear();
            AppState.getInstance().trackingData = null;
            Intent intent = new Intent(this, DeactivateSH3ByOTPAct.class);
            startActivity(intent);
            finish();
        }
    }

    public void loadAppConfig() {
        showProgress(true);
        loading = true;
        // TaskManager is given this activity through an ActivityHolder, and this as the
        // ResultCallback. Its results arrive in onResults.
        ActivityHolder activityHolder = new ActivityHolder();
        activityHolder.activity = this;
        TaskManager taskManager = new TaskManager(activityHolder, this);
        taskManager.dispatch();
    }

    @Override
    public void onResults(final Map<TaskManager.ResultStatus, List<TaskResult>> resultMap){
        try {
            // The rest runs through runOnUiThread because it shows dialogs and fragments. If the
            // call is already on the main thread, the Runnable runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    loading = false;

                    if (resultMap != null) {
                        String toPrint = resultMap.toString();
                    }
                    boolean forceUpdate = false;
                    List<TaskResult> warning = resultMap.get(TaskManager.ResultStatus.WARN);
                    if (warning != null) {
                        for (TaskResult result : warning) {
                            // A forced update needs both a WARN result from RegisterCheckTask
                            // whose extra is "403" and AppState.forceUpdate being true.
                            if (result.detail != null && result.detail.equals(RegisterCheckTask.TAG) && result.extra != null && "403".equals(result.extra)) {
                                forceUpdate = true;
                            }
                        }
                    }

                    // Any ERROR entry, whatever its contents, ends setup with start_setup, unless
                    // the activity is already finishing.
                    if (resultMap.containsKey(TaskManager.ResultStatus.ERROR)) {
                        if (!isFinishing()) {
                            onError(false, "start_setup", "app_error");
                        }
                    } else {
                        // Order of precedence: pending action dialog, then pending info dialog,
                        // then forced update, and only otherwise the challenge request. Each
                        // pending value is cleared once shown, so it is not shown again on the
                        // next run.
                        String actionCode = AppState.getInstance().pendingAction;
                        String infoCode = AppState.getInstance().pendingUrl;
                        if (actionCode != null && !"".equals(actionCode)) {
                            showErrorDialog(actionCode);
                            AppState.getInstance().pendingAction = null;
                        } else if (infoCode != null && !"".equals(infoCode)) {
                            showInfoDialog(infoCode);
                            AppState.getInstance().pendingUrl = null;
                        } else if (AppState.getInstance().forceUpdate && forceUpdate) {
                            showErrorDialog(getResources().getString(2131755779));
                        } else {
                            requestChallenge();
                        }
                    }
                }

            });

        } catch (Exception ex) {
            String message = "ERROR on returning from setup " + ex.getLocalizedMessage();
        }
    }

    @Override
    public void onChallengeError(boolean success, String errorCode, String errorType) {
        // The success flag from the presenter is ignored; a challenge error is always handled as a
        // failure.
        onError(false, errorCode, errorType);
    }

    @Override
    public void onCheckChanged2(int actionCode, boolean checked) {

    }

    @Override
    public void onDismissed(int dismissCode) {

    }

    public final void proceedToHomeOrLogin() {
        // A valid session leads to HomeAct, otherwise the login screen opens with the session data
        // cleared.
        if (AppUtils.isSessionValid(this)) {
            onAuthorized();
        } else {
            onCancelled();
        }
    }

    @Override
    public void onAuthorized() {
        // finish runs after startActivity so that Back from home does not return here. The
        // AppState messages are then cleared.
        startActivity(new Intent(this, HomeAct.class));
        finish();
        AppState.getInstance().messages = null;
    }

    @Override
    public void onExpiryDateSelected(long dateTime) {
        // Only stored; it is read when onPinSubmit builds the authorization payload.
        this.expireDateTime = dateTime;
    }


    public void reportError(String errorCode, String errorType) {
        // The message id is the transaction jti, replaced by the challenge rid when that is
        // non-null. The notification id works the same way with non-empty cluster ids. For
        // example, jti "j1" with no challenge gives "j1", while a challenge rid "r9" gives "r9".
        String messageId = "";
        String osNotificationId = "";
        if (transaction != null) {
            if (transaction.getJti() != null)
                messageId = transaction.getJti();
            if (transaction.getClusterID() != null && !"".equals(transaction.getClusterID()))
                osNotificationId = transaction.getClusterID();
        }
        if (challenge != null) {
            if (challenge.getRid() != null)
                messageId = challenge.getRid();
            if (challenge.getClusterID() != null && !"".equals(challenge.getClusterID()))
                osNotificationId = challenge.getClusterID();
        }
        // A signal is sent only for type app_error_notify_to_be and a non-empty message id, so
        // errors that arrive before any transaction is read send nothing.
        if (errorType != null && !"".equals(errorType) && errorType.equals("app_error_notify_to_be") && !"".equals(messageId)) {
            String signalLog = "sending error signal: " + errorCode + " for: " + messageId;
            ErrorSignalUAV5Helper signalHelper = new ErrorSignalUAV5Helper(getApplicationContext());
            signalHelper.sendErrorSignal(messageId, errorCode, osNotificationId, transaction, transaction != null ? transaction.getTransactionChallenge() : null, challenge);
        }
    }

    public final void showSetupError() {
        // Stops progress and clears resultPending, so the target 99 button on this screen goes to
        // home or login without offering enrollment.
        showProgress(false);
        loading = false;
        resultPending = false;
        MultiUseArgs args = new MultiUseArgs();
        args.backgroundRes = 2131099677;
        args.imageRes = 2131231004;
        args.titleRes = 2131755713;
        args.subtitleRes = 2131755731;
        if (!mobileBrowser) {
            args.primaryStyle = 5;
            args.primaryText = 2131755328;
            args.primaryTarget = 99;
            args.hasPrimary = true;
        }
        showDialogFragment(args);
        AppUtils.sendTrackingEvent(getString(2131755050), getString(2131755060), getString(2131755284));
    }

    /**
     * resultPending true lets action 99 offer fingerprint enrollment. The mobile browser gets a
     * checkbox instead of the button and target.
     */
    public void showConfirmDialog() {
        resultPending = true;
        AnalyticsHelper helper = AnalyticsHelper.getInstance();
        // The same category, action and label strings go both to the conversion tracker and to the
        // state update.
        helper.trackConversion(getString(2131755040), getString(2131755046), getString(2131755291));
        helper.trackStateUpdate(getString(2131755040), getString(2131755046), getString(2131755291));
        MultiUseArgs args = new MultiUseArgs();
        args.backgroundRes = 2131099734;
        args.titleRes = 2131755712;
        if (mobileBrowser) {
            args.subtitleRes = 2131755858;
            args.imageRes = 2131230950;
            args.hasCheckBox = true;
        } else {
            args.imageRes = 2131230949;
            args.primaryStyle = 5;
            args.primaryText = 2131755328;
            args.primaryTarget = 99;
            args.hasPrimary = true;
        }
        showDialogFragment(args);
    }

    public void showDialogFragment(MultiUseArgs args) {
        try {
            // Clears loading but leaves the progress indicator to the caller.
            loading = false;
            Fragment dialogFragment = new MultiUseFragment();
            Bundle argsBundle = new Bundle();
            argsBundle.putSerializable("MULTIUSE_ULTIMATE_EXTRA", args);
            dialogFragment.setArguments(argsBundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The screen is added over whatever the container already holds, without a back stack
            // entry. Any failure is swallowed, and the user then sees no result screen.
            ft.add(R.id.container, dialogFragment, null);
            ft.commitAllowingStateLoss();
        } catch (Throwable ex) {
            String autoLog = "" + ex.getLocalizedMessage();
        }
    }

    public void showDeniedDialog() {
        // resultPending is set here, but target 100 goes to proceedToHomeOrLogin without checking
        // it.
        resultPending = true;
        MultiUseArgs args = new MultiUseArgs();
        args.backgroundRes = 2131099677;
        args.imageRes = 2131231004;
        args.titleRes = 2131755709;
        // A subtitle of -1 is passed in place of a resource id.
        args.subtitleRes = -1;
        if (!mobileBrowser) {
            args.primaryStyle = 5;
            args.primaryText = 2131755328;
            args.primaryTarget = 100;
            args.hasPrimary = true;
        }
        showDialogFragment(args);
    }

    public void dismissAndShowError() {
        showProgress(false);
        resultPending = false;
        // Clears resultPending, then shows the generic communication alert with this activity as
        // context.
        showGenericError((Activity) this);
    }

    public void showGenericError(final Activity context) {
        resultPending = false;
        if (context != null) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // The only button is a negative button; tapping it goes to proceedToHomeOrLogin,
                // as target 100 does.
                builder.setMessage("Errore generico di comunicazione").setNegativeButton(2131755328, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        proceedToHomeOrLogin();
                    }
                });
                builder.setTitle(R.string.app_name);
                AlertDialog dialog = builder.create();
                dialog.show();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other dialogs, the button and target 110 are always set, whatever mobileBrowser is,
     * and action 110 opens DeactivateSH3ByOTPAct.
     */
    public void showDeactivateDialog() {
        MultiUseArgs args = new MultiUseArgs();
        args.backgroundRes = 2131099677;
        args.hasToolbar = true;
        args.imageRes = 2131230947;
        args.titleRes = 2131755796;
        args.titleBarTextRes = 2131756035;
        args.subtitleRes = 2131756033;
        args.primaryStyle = 3;
        args.primaryText = 2131755343;
        args.primaryTarget = 110;
        // The dismiss code matches the button target, but this activity's onDismissed ignores it,
        // so only a button tap opens the deactivation screen.
        args.dismissCode = 110;
        args.hasPrimary = true;
        showDialogFragment(args);
    }
}
