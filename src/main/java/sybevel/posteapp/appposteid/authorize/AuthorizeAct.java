/*
 * Runs the approval of one pending transaction that arrives as a push item. It finishes app setup
 * if needed, asks the secure holder for a challenge on the transaction, and shows an authorize,
 * fingerprint or LOA4 fragment. It then runs one of four authentication tasks and maps the result
 * to a result screen. Control comes back to this activity through callbacks: onPayloadReceived
 * after the challenge, onLoginReady and onPinEntered from the fragments, onAuthResult,
 * onPushResult and onAuthError for outcomes, and onActionSelected from the result screen. Fields
 * filled along that path must be set before executeAuthentication reads them.
 */
package sybevel.posteapp.appposteid.authorize;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.calnenix.mobile.analytics.ae;

import it.melvetor.logincontentprovider.provider.LoginContentProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.Headers;

import org.syroto.mobile.android.secureholder.d.m;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.b.ChallengeCallback;
import sybevel.posteapp.appposteid.b.ChallengeTask;
import sybevel.posteapp.appposteid.b.SecureHolderDataTask;
import sybevel.posteapp.appposteid.c.SetupHelper;
import sybevel.posteapp.appposteid.c.SetupItem;
import sybevel.posteapp.appposteid.c.SetupListener;
import sybevel.posteapp.appposteid.c.SetupTask;
import sybevel.posteapp.appposteid.d.AdobeTracker;
import sybevel.posteapp.appposteid.d.AnalyticsTracker;
import sybevel.posteapp.appposteid.d.AppState;
import sybevel.posteapp.appposteid.d.ConversionInfo;
import sybevel.posteapp.appposteid.fingerprint.FingerprintHelper;
import sybevel.posteapp.appposteid.fingerprint.PinKeyGenerator;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.migration.MigrationStarter;
import sybevel.posteapp.appposteid.models.transactionhistory.Payload;
import sybevel.posteapp.appposteid.models.transactionhistory.TransactionListItem;
import sybevel.posteapp.appposteid.multiuse.MultiUseConfig;
import sybevel.posteapp.appposteid.multiuse.MultiUseFragment;
import sybevel.posteapp.appposteid.restclient.ApiCallback;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;
import sybevel.posteapp.appposteid.restclient.RetrofitFactory;
import sybevel.posteapp.appposteid.restclient.ServerConfig;
import sybevel.posteapp.appposteid.restclient.SessionManager;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;
import sybevel.posteapp.appposteid.settings.UnlockWithPukAct;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One instance receives every callback for a single transaction: setup, fetch, authorization and
 * result-screen events all arrive here. The shared fields therefore describe only the transaction
 * currently on screen. inProgress records whether a network step is running, so that onResume can
 * restore the spinner after the activity returns to the foreground.
 */
public class AuthorizeAct extends NoMenuAct
        implements AuthorizeCallback, AuthorizationHost, FetchTask.FetchCallback, SetupListener,
        MultiUseFragment.MultiUseActionListener {

    static final String TAG = "AuthorizeAct";

    public AuthorizeAct() {
    }

    /**
     * Read from the "cert_preferences" store in startAuthentication, defaulting to an empty string
     * when the key is missing, and passed to every secure holder request and authentication task.
     */
    private String certUserShKey;
    /**
     * Set only by onPinEntered; it stays null on the non-LOA4 paths, and only the two LOA4 tasks
     * receive it.
     */
    private String userPin;
    /**
     * Set in onLoginReady and only for a non-empty code; it is reused later by handleRetry for
     * re-login and by the fingerprint fragment opened from action 99.
     */
    private String authCode;
    /**
     * Holds the login POST that SecureHolderTask enqueues after a successful re-login request.
     */
    private Call loginCall;
    /**
     * True while a challenge, fetch or authentication is running; every result and error path
     * clears it, so onResume shows progress only while an operation is still pending.
     */
    boolean inProgress = false;
    /**
     * Set to true only in onPayloadReceived when the decoded level is "4", and otherwise changed
     * only by state restore; it decides between the LOA4 fragment and direct authentication.
     */
    boolean loa4Transaction = false;
    /**
     * Copied from the challenge response and not saved in instance state, so it is false after
     * recreation until a new challenge arrives.
     */
    boolean fingerprintAvailable;
    /**
     * Comes from onLoginReady; in handleRetry it adds the FINGER constant to the sh2Login request.
     */
    boolean fingerprintAuthorized;
    /**
     * Becomes true only on an approved onAuthResult; it gates fingerprint enrollment on action 99
     * and re-login in handleRetry.
     */
    boolean authSucceeded;
    /**
     * Parsed from the Base64 JSON payload; it stays null when the payload string is empty or Gson
     * returns null, and it is passed as-is to the tasks.
     */
    Payload payload = null;
    /**
     * Filled from the session lookup at the start of startAuthentication; every authentication
     * task receives it.
     */
    String secureHolderKey;
    /**
     * The auth string returned with the challenge; it is saved across recreation under
     * quaterenChallengeKey and passed to the QuaterenTask and LOA4 tasks.
     */
    private String quaterenChallenge;

    /**
     * Challenge request task for SH3-enrolled users.
     */
    ChallengeTask enrollTask;
    /**
     * Challenge request task for quateren-enrolled users.
     */
    SecureHolderDataTask secureLoginTask;

    KeyUsageTask keyUsageTask;
    QuaterenTask quaterenTask;
    /**
     * Variabili Task LOA4*/
    Loa4Task loa4Task;
    /**
     * Bundle key under which quaterenChallenge survives activity recreation.
     */
    private static final String quaterenChallengeKey="QUATEREN_CHALLENGE_KEY";

    Loa4FingerprintTask loa4FingerprintTask;
    /**
     * Fine variabile Task LOA4*/
    FetchTask fetchTask;
    /**
     * The transaction being approved, taken from the "pushBean" extra or restored from saved
     * state; most request and result paths read it.
     */
    TransactionListItem transactionItem;

    @Override
    public void onCreate(Bundle bundle) {
        // Both flags are assigned before super.onCreate, so any use of them during the superclass
        // onCreate already sees true.
        skipLoginCheck = true;
        skipSessionCheck = true;
        super.onCreate(bundle);
        // Reset so that a fresh screen never offers fingerprint enrollment or re-login left over
        // from an earlier success.
        authSucceeded = false;
        AppState appState = AppState.getInstance();
        // A loading fragment is placed first, so the screen is not empty while setup or the
        // challenge request runs.
        Fragment fragment = new LoadingFragment();
        FragmentTransaction transaction2 = getSupportFragmentManager().a();
        transaction2.a(fragment).b();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(12369);

        // The push item comes only from the "pushBean" extra. When it is absent, the failure
        // screen is shown, but onCreate still goes on to setup or startAuthentication, and there
        // the null item leads to the failure screen again.
        if (getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("pushBean")) {
            this.transactionItem = (TransactionListItem) getIntent().getExtras().getSerializable("pushBean");
        } else {
            this.showAuthFailed();
        }

        // If setup has not run, SetupTask performs it, and authentication starts later from
        // onSetupResult or onSetupFinished rather than here.
        if (!appState.setupCompleted) {
            showProgress(true);
            SetupHelper setupHelper = new SetupHelper();
            setupHelper.setListener(this);
            new SetupTask(setupHelper, this).start();
        } else {
            this.startAuthentication();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the spinner after the activity comes back while a task is still marked as
        // running.
        if(inProgress){
            showProgress(true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the item, the challenge, the fingerprint flag and the LOA4 flag are saved.
        // certUserShKey, secureHolderKey, authCode, payload, fingerprintAvailable and
        // authSucceeded are lost on recreation.
        super.onSaveInstanceState(outState);
        outState.putSerializable("pushBean", this.transactionItem);
        outState.putString(quaterenChallengeKey, quaterenChallenge);
        outState.putBoolean("IS_FINGERPRINT_AUTHORIZED_KEY", this.fingerprintAuthorized);
        outState.putBoolean("LOA4_TRANSACTION_KEY", this.loa4Transaction);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, which has already read the intent, so the saved values replace
        // whatever onCreate set.
        super.onRestoreInstanceState(savedInstanceState);
        this.transactionItem = (TransactionListItem) savedInstanceState.getSerializable("pushBean");
        quaterenChallenge=savedInstanceState.getString(quaterenChallengeKey);
        this.fingerprintAuthorized=savedInstanceState.getBoolean("IS_FINGERPRINT_AUTHORIZED_KEY");
        this.loa4Transaction=savedInstanceState.getBoolean("LOA4_TRANSACTION_KEY");
    }

    public void startAuthentication() {
        // Only a user the provider reports as isSCAUser and who also has quaterenEnrolled set is sent
        // to LoginAct for user and password. The session is cleared first and this activity
        // finishes, so no challenge is requested.
        Boolean userLoggedIn = LoginContentProvider.Helper.isSCAUser(this) && AppState.getInstance().quaterenEnrolled;
        if (userLoggedIn) {
            // AVVIO IL LOGIN
            SessionManager.getInstance().clearSession();
            Intent loginActIntent = new Intent(AuthorizeAct.this, LoginAct.class);
            loginActIntent.putExtra("USER_NEED_TO_LOGIN_USER_PASSWORD", true);
            startActivity(loginActIntent);
            finish();
        } else {
            // The spinner appears before the secure holder session lookup, which runs on the
            // calling thread.
            this.inProgress = true;
            this.showProgress(true);

            try {
                // Missing preferences give an empty key, which is still sent to the secure holder.
                certUserShKey = getSharedPreferences("cert_preferences", 0).getString("CERT_USER_SH_KEY", "");
                // The session request carries only the certificate key; its response supplies
                // secureHolderKey through e().
                org.syroto.mobile.android.secureholder.a_2 secHolder = org.syroto.mobile.android.secureholder.a_2.a(getApplicationContext());
                org.syroto.mobile.android.secureholder.d.b_2 sessionRequest = new org.syroto.mobile.android.secureholder.d.b_2();
                sessionRequest.b(certUserShKey);

                // Every authentication task later receives secureHolderKey. When this lookup
                // returns nothing or throws, the failure screen is shown and the method returns.
                org.syroto.mobile.android.secureholder.e.k sessionResponse = secHolder.a(sessionRequest);
                if (sessionResponse != null && sessionResponse.e() != null) {
                    this.secureHolderKey = sessionResponse.e();
                } else {
                    this.showProgress(false);
                    showAuthFailed();
                    return;
                }
            } catch (Exception e) {
                this.showProgress(false);
                showAuthFailed();
                return;
            }

            AppState appState = AppState.getInstance();
            // SE L'UTENTE HA ENROLLATO SECURE HOLDER
            if (appState.sh3Enrolled) {
                // Without a transaction there is nothing to request a challenge for, so the
                // failure screen is shown.
                if (this.transactionItem != null) {
                    org.syroto.mobile.android.secureholder.d.e enrollRequest = new org.syroto.mobile.android.secureholder.d.e();
                    enrollRequest.b(certUserShKey);

                    // The counter is "main-" followed by a random int, which may be negative; for
                    // example, nextInt() = -42 gives "main--42".
                    String counter = "main-" + new Random().nextInt();
                    enrollRequest.d(counter);
                    // The endpoint is the configured secure holder base URL with
                    // "jod-secure-holder" appended; the quateren request below and handleRetry
                    // build it the same way.
                    enrollRequest.c(ServerConfig.getInstance().getSecureHolderUrl() + "jod-secure-holder");
                    // The SH3 path sends the fixed operation "sh2Transaction". The quateren path at
                    // the next request sends the transaction's kuName instead.
                    enrollRequest.a("sh2Transaction");
                    // The transaction id ties the challenge to this push item.
                    enrollRequest.f = transactionItem.getTransactionId();

                    // On success, the payload is also stored on transactionItem, because the LOA4
                    // fragment later reads it back through getPayload.
                    enrollTask = new ChallengeTask(getApplicationContext(), new ChallengeCallback() {
                        @Override
                        public void onSuccess(org.syroto.mobile.android.secureholder.e.b_2 response, Object params) {
                            org.syroto.mobile.android.secureholder.e.j enrollResponse = (org.syroto.mobile.android.secureholder.e.j) response;
                            String payload = enrollResponse.f();
                            String auth = enrollResponse.e();
                            fingerprintAvailable = enrollResponse.g();
                            transactionItem.setPayload(payload);
                            onPayloadReceived(payload, auth, fingerprintAvailable);
                        }

                        @Override
                        public void onError(String ghoData) {
                            // Error code "5101" shows the generic communication dialog, whose
                            // close button calls handleRetry(false); any other code, including
                            // null, shows the failure screen.
                            if (ghoData != null && "5101".equals(ghoData)) {
                                showProgress(false);
                                inProgress = false;
                                showGenericError(AuthorizeAct.this);
                            } else {
                                showAuthFailed();
                            }
                        }
                    });

                    // The challenge task runs asynchronously, and the activity waits in progress
                    // state until a callback fires.
                    enrollTask.execute(new org.syroto.mobile.android.secureholder.d.e[]{enrollRequest});
                } else {
                    this.showProgress(false);
                    this.showAuthFailed();
                }
            }
            else if (appState.quaterenEnrolled) {
                if (this.transactionItem != null) {
                    org.syroto.mobile.android.secureholder.d.d request = new org.syroto.mobile.android.secureholder.d.d();
                    request.b(certUserShKey);

                    String counter = "main-" + new Random().nextInt();
                    request.d(counter);
                    request.c(ServerConfig.getInstance().getSecureHolderUrl() + "jod-secure-holder");
                    // The operation name comes from the transaction itself instead of the fixed
                    // value used on the SH3 path.
                    request.a(transactionItem.getKuName());
                    request.f = transactionItem.getTransactionId();

                    // The same success handling as the SH3 path; the extra constructor argument is
                    // null here.
                    secureLoginTask = new SecureHolderDataTask(getApplicationContext(),
                            new ChallengeCallback() {
                                @Override
                                public void onSuccess(org.syroto.mobile.android.secureholder.e.b_2 response, Object params) {
                                    org.syroto.mobile.android.secureholder.e.j remoteResponse = (org.syroto.mobile.android.secureholder.e.j) response;
                                    String payload = remoteResponse.f();
                                    String auth = remoteResponse.e();
                                    fingerprintAvailable = remoteResponse.g();
                                    transactionItem.setPayload(payload);
                                    onPayloadReceived(payload, auth, fingerprintAvailable);
                                }

                                @Override
                                public void onError(String ghoData) {
                                    if (ghoData != null && "5101".equals(ghoData)) {
                                        showProgress(false);
                                        inProgress = false;
                                        showGenericError(AuthorizeAct.this);
                                    } else if (ghoData != null && "QUATEREN-8".equals(ghoData)) {
                                        SessionManager.getInstance().clearSession();
                                        Intent loginActIntent = new Intent(AuthorizeAct.this, LoginAct.class);
                                        loginActIntent.putExtra("USER_NEED_TO_LOGIN_FOR_STARTING_MIGRATION", true);
                                        startActivity(loginActIntent);
                                        finish();
                                    } else {
                                        showAuthFailed();
                                    }
                                }
                            }, null);

                    // As on the SH3 path, the result arrives through the callback and ends in
                    // onPayloadReceived or an error screen.
                    secureLoginTask.execute(new org.syroto.mobile.android.secureholder.d.d[]{request});
                } else {
                    this.showProgress(false);
                    this.showAuthFailed();
                }
            } else {
                // SESSIONE CHE NON HA ENROLLATO
                try {
                    // The user is neither SH3- nor quateren-enrolled. OK leads to login, and if the
                    // dialog cannot be shown, login is opened directly.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The dialog offers only OK, which clears the session and opens login through
                    // goToLogin.
                    builder.b(R.string.msg_error_enroll_required)
                            .c(R.string.label_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    AuthorizeAct.this.goToLogin();
                                }
                            });

                    builder.a(R.string.title_avviso);

                    AlertDialog dialog = builder.a();
                    dialog.show();
                } catch (Throwable t) {
                    // Any throwable while building or showing the dialog is logged and replaced by
                    // going straight to login.
                    Log.d(TAG, "ERROR : " + t.getLocalizedMessage());
                    this.goToLogin();
                }
            }
        }
    }

    @Override
    public void goHome() {
        // HomeAct is started and this activity finished before the pending authorization is
        // cleared from AppState.
        startActivity(new Intent(this, HomeAct.class));
        finish();

        AppState.getInstance().pendingAuthorization = null;
    }

    @Override
    public void goToLogin() {
        // The session is cleared before login starts, so LoginAct does not reuse the old session.
        SessionManager.getInstance().clearSession();
        startActivity(new Intent(this, LoginAct.class));
        finish();
    }


    public void onPayloadReceived(String payload, String auth, boolean fingerprintAvailable) {
        // A new challenge result resets the in-progress and success flags and hides the spinner
        // before the user is asked to decide.
        this.inProgress = false;
        this.authSucceeded = false;
        this.showProgress(false);

        // SALVO LA AUTH QUATEREN
        this.quaterenChallenge = auth;

        // EFFETTUO IL DECODE DEL PAYLOAD PER RISALIRE AL LIVELLO
        if (!"".equals(payload)) {
            // The payload is Base64 text that decodes to JSON, converted to a String with the
            // platform default charset. An empty payload skips parsing, which leaves this.payload
            // as it was. A null payload is not guarded here.
            byte[] decodedPayload = Base64.decode(payload, Base64.DEFAULT);
            String markupPayload = new String(decodedPayload);
            this.payload = new Gson().fromJson(markupPayload, Payload.class);
            // Only a level of exactly "4" marks the transaction as LOA4; for example, "3" or a
            // missing level leaves the flag as it was.
            if (this.payload != null && this.payload.getLevel() != null && !"".equals(this.payload.getLevel()) && "4".equals(this.payload.getLevel())) {
                this.loa4Transaction = true;
            }
        }

        // CREO IL CORRETTO FRAGMENT CHE PERMETTERÀ IL CORRETTO ALERT ALL'UTENTE
        Fragment fragment;

        // The fingerprint fragment needs API 23 or higher and the fingerprint flag from the
        // response; otherwise the plain authorize fragment is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintAvailable) {
            fragment = new FingerprintAuthFragment();
        } else {
            fragment = new AuthorizeFragment();
        }

        // The raw payload string, not the parsed object, is passed on. PCODE_ENROLL is null here,
        // while action 99 passes authCode under the same key.
        Bundle args = new Bundle();
        args.putString("PAYLOAD_KEY", payload);
        args.putSerializable("TRANSACTION_ITEM_KEY", transactionItem);
        args.putString("PCODE_ENROLL", null);

        fragment.setArguments(args);
        FragmentTransaction transaction;
        // If the fragment swap throws, the activity finishes instead of staying on the loading
        // screen.
        try {
            transaction = getSupportFragmentManager().a();
            transaction.a(fragment).c();
        } catch (Exception e) {
            Log.w(TAG, "" + e.getLocalizedMessage());
            this.finish();
        }
    }

    @Override
    public void fetchTransaction() {
        // The fetch result comes back through onPushResult, onCancelled or onConnectionError on
        // this activity.
        this.showProgress(true);
        this.inProgress = true;
        fetchTask = new FetchTask(this, this);
        fetchTask.fetch(transactionItem);
    }

    @Override
    public void onPushResult(TransactionListItem item, boolean deny, String payload, String auth) {
        inProgress = false;
        this.showProgress(false);

        // Both outcomes record the current item as the last transaction before any screen changes.
        AppState.getInstance().lastTransaction = transactionItem;

        // A deny shows the denied screen with action 100, which leads to handleRetry(false).
        // Otherwise the payload and auth codes are passed to the onAuthError dispatch.
        if (deny) {
            AnalyticsTracker.trackPage(getString(R.string.AUT05), getString(R.string.AUT05v));
            AnalyticsTracker.trackConversion(getString(R.string.AUT05), getString(R.string.AUT05v), getString(R.string.EVENT), "", getString(R.string.AUT05_CONVv));
            AnalyticsTracker.trackAdobeState(getString(R.string.AUT05), getString(R.string.AUT05v), getString(R.string.adobe_group_accesso));
            AnalyticsTracker.trackAdobeAction(getString(R.string.AUT05), getString(R.string.AUT05v), getString(R.string.adobe_group_accesso));

            // Closing this screen gives action 100 and never re-logs in.
            MultiUseConfig config = new MultiUseConfig();
            config.setBackgroundColor(R.color.background_grey_ec);
            config.setImage(R.drawable.op_negata);
            config.setMessage(R.string.msg_auth_denied);
            config.setDescription(0xFFFFFFFF);
            config.setLayoutType(5);
            config.setButtonLabel(R.string.btn_label_close);
            config.setButtonAction(100);

            showMultiuseFragment(config);
        } else {
            this.onAuthError(payload, auth);
        }

        Log.i(TAG, "deny result: " + deny + " " + payload);
    }

    @Override
    public void onCancelled() {
        // Cancelling only hides progress and tracks it; the current fragment stays on screen.
        this.showProgress(false);
        this.inProgress = false;
        AnalyticsTracker.trackCancellation(this);
    }

    @Override
    public void onConnectionError() {
        // A connection error shows the generic dialog, whose close button calls
        // handleRetry(false).
        showGenericError(this);
    }

    /**
     * Every result screen goes through here. The button action ids set on each config (99, 100,
     * 110 in this class) are the values handled by onActionSelected.
     */
    private void showMultiuseFragment(MultiUseConfig config) {
        try {
            // inProgress is cleared even if the fragment swap below throws. Throwables are
            // swallowed, so a failed swap leaves the current screen as it is.
            this.inProgress = false;
            Fragment fragment = new MultiUseFragment();
            Bundle args = new Bundle();
            args.putSerializable("MULTI_EXTRA", config);
            fragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().a();
            transaction.a(fragment).c();
        } catch (Throwable t) {
        }
    }

    @Override
    public void onAuthResult(boolean approved, String payload, String auth) {
        this.showProgress(false);
        inProgress = false;

        // The last transaction is recorded for both outcomes, matching onPushResult.
        AppState.getInstance().lastTransaction = transactionItem;

        if (approved) {
            // The authorized state in AppState is set before any tracking, so a tracking failure
            // cannot skip it.
            AppState.getInstance().setAuthorized(true);
        }

        if (approved) {
            // Setting authSucceeded here is what later lets action 99 offer fingerprint enrollment
            // and lets handleRetry re-login.
            authSucceeded = true;
            String eventName = getString(R.string.AUT04);
            String actionName = getString(R.string.AUT04v);
            String siTyp = getString(R.string.CONVERSION);
            String siName = getString(R.string.AUTORIZZAZIONE_ACCESSO);
            String siConv = getString(R.string.AUT04_CONVv);

            ConversionInfo info = ConversionInfo.getInstance();
            try {
                Map<String, String> customData = new HashMap<String, String>();

                // A non-empty conversionName replaces the default conversion value and is also
                // sent as WT.si_n. For example, conversionName "X" gives siConv "X".
                if (!("").equals(info.conversionName)) {
                    customData.put("WT.si_n", info.conversionName);
                    siConv = info.conversionName;
                }

                customData.put("DCSext.PPuser", "UTENTEAPPPOSTEID");

                Log.d(TAG, "wtConversion: CUSTOM DATA " + customData);

                // The tracker responses are only logged, and any throwable from tracking is
                // caught, so the success screen below still appears.
                Map<String, String> responses = ae.c().a(eventName, actionName, siTyp, customData, siName, siConv);
                if (responses != null && !responses.isEmpty()) {
                    for (String key : responses.keySet()) {
                        Log.d(TAG, "wtConversion RESPONSE WT RESULT KEY : " + key + " - VALUE : " + responses.get(key));
                    }
                }
            } catch (Throwable t) {
                Log.d(TAG, "wtConversion: " + eventName + " " + t.getLocalizedMessage());
            }
            // The name is cleared after one use, so the next conversion falls back to the default.
            info.conversionName = "";


            AdobeTracker.getInstance();
            AdobeTracker.trackAction(getString(R.string.AUT04_A), getString(R.string.AUT04v), getString(R.string.AUTORIZZAZIONE_ACCESSO));

            // The success screen uses action 99, which leads to fingerprint enrollment when
            // possible and otherwise to handleRetry(true).
            MultiUseConfig config = new MultiUseConfig();
            config.setBackgroundColor(R.color.giallo_poste);
            config.setImage(R.drawable.illu_auth_concessa);
            config.setMessage(R.string.msg_auth_success);
            config.setDescription(0xFFFFFFFF);
            config.setLayoutType(5);
            config.setButtonLabel(R.string.btn_label_close);
            config.setButtonAction(99);

            showMultiuseFragment(config);
        } else {
            onAuthError(payload, auth);
        }
    }

    @Override
    public void onAuthError(String payload, String auth) {
        // auth is checked for "TIMEOUT" first, then payload is compared with known codes; payload
        // must be non-null unless auth is "TIMEOUT". CERT-ERR-1 and USER-ERR-5 change no screen,
        // so the view in place remains with progress hidden.
        this.showProgress(false);
        this.authSucceeded = false;
        this.inProgress = false;

        // A timeout shows the expired screen with action 99 and records the timeout in analytics.
        if ("TIMEOUT".equals(auth)) {
            MultiUseConfig config = new MultiUseConfig();
            config.setBackgroundColor(R.color.background_grey_ec);
            config.setImage(R.drawable.illu_auth_scaduta);
            config.setMessage(R.string.msg_auth_out_of_time);
            config.setDescription(R.string.msg_auth_desc_out_of_time);
            config.setLayoutType(5);
            config.setButtonLabel(R.string.btn_label_close);
            config.setButtonAction(99);

            showMultiuseFragment(config);

            AnalyticsTracker.trackPage(getString(R.string.AUT07), getString(R.string.AUT07v));
            AnalyticsTracker.trackConversion(getString(R.string.AUT07), getString(R.string.AUT07v), getString(R.string.CONVERSION), "", getString(R.string.AUT07_CONVv));
            AnalyticsTracker.trackAdobeState(getString(R.string.AUT07), getString(R.string.AUT07v), getString(R.string.richiesta_accesso));
            AnalyticsTracker.trackAdobeAction(getString(R.string.AUT07), getString(R.string.AUT07v), getString(R.string.richiesta_accesso));
        } else if (payload.equals("PIN-ERR-3")) {
            // On API 23 or higher with fingerprint available, this error disables fingerprint and
            // deletes the PIN key before the transaction is aborted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintAvailable) {
                FingerprintHelper.disableFingerprint(this);
                PinKeyGenerator.deleteKey(this);
            }

            abortTransaction();
            showAuthFailed();
        } else if (payload.equals("CERT-ERR-1")) {
            // CERT-ERR-1: nessuna azione ulteriore
        } else if (payload.equals("CERT-ERR-2")) {
            // CERT-ERR-2 aborts the transaction and shows the blocked screen. Both its buttons use
            // action 110, which clears the session and opens DeactivateSH3ByOTPAct.
            abortTransaction();

            MultiUseConfig config = new MultiUseConfig();
            config.setBackgroundColor(R.color.background_grey_ec);
            config.setTitleVisible(true);
            config.setImage(R.drawable.illu_attivazione_non_compl_chiave);
            config.setMessage(R.string.msg_posteid_bloccato);
            config.setTitle(R.string.sh3_title_sblocca_pid);
            config.setDescription(R.string.sh3_msg_desc_posteid_bloccato);
            config.setLayoutType(3);

            config.setButtonLabel(R.string.btn_label_prosegui);

            config.setButtonAction(110);
            config.setSecondaryAction(110);

            showMultiuseFragment(config);
        } else if (payload.equals("USER-ERR-2")) {
            try {
                // commit() writes synchronously, so the SH3 enrollment flag is false in storage
                // and in AppState before login opens. Failures are only logged.
                getSharedPreferences("cert_preferences", 0).edit().putBoolean("SH3_ENROLLMENT_COMPLETED", false).commit();
                AppState.getInstance().sh3Enrolled = false;
            } catch (Exception e) {
                Log.w(TAG, "" + e.getLocalizedMessage());
            }
            SessionManager.getInstance().clearSession();
            this.goToLogin();
        } else if (payload.equals("USER-ERR-5")) {
            // Only the server-side abort runs; the screen is not changed.
            abortTransaction();
        } else if ("QUATEREN-4".equals(payload)) {
            // Goes straight to the PUK unlock screen and finishes; the page tracking runs after
            // finish() is called.
            Intent intent = new Intent(AuthorizeAct.this, UnlockWithPukAct.class);
            intent.putExtra("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY", true);
            startActivity(intent);
            finish();

            AnalyticsTracker.trackPageWithData(getString(R.string.BLO01), getString(R.string.BLO01v), new HashMap<String, String>());
            AnalyticsTracker.trackAdobeEvent(getString(R.string.BLO01), getString(R.string.BLO01v), getString(R.string.adobe_group_altro));
        } else if ("QUATEREN-3".equals(payload)) {
            // QUATEREN-3 and the three JLA codes below share the same denied layout with action
            // 100; they differ only in texts and tracking names.
            showProgress(false);
            MultiUseConfig config = new MultiUseConfig();
            config.setBackgroundColor(R.color.background_grey_ec);
            config.setImage(R.drawable.op_negata);
            config.setMessage(R.string.msg_auth_unsuccessful);
            config.setDescription(R.string.msg_wrong_posteid_error);
            config.setLayoutType(5);
            config.setButtonLabel(R.string.btn_label_close);
            config.setButtonAction(100);

            showMultiuseFragment(config);

            AnalyticsTracker.trackPage(getString(R.string.AUT06_b), getString(R.string.AUT06_bv));
            AnalyticsTracker.trackConversion(getString(R.string.AUT06_b), getString(R.string.AUT06_bv), getString(R.string.CONVERSION), "", getString(R.string.AUT06_CONVv));
            AnalyticsTracker.trackAdobeState(getString(R.string.AUT06_b), getString(R.string.AUT06_bv), getString(R.string.adobe_group_livello3));
            AnalyticsTracker.trackAdobeAction(getString(R.string.AUT06_b), getString(R.string.AUT06_bv), getString(R.string.adobe_group_livello3));
        } else if ("JLA-V2-S-0007".equals(payload)) {
            showProgress(false);
            MultiUseConfig config = new MultiUseConfig();
            config.setBackgroundColor(R.color.background_grey_ec);
            config.setImage(R.drawable.op_negata);
            config.setMessage(R.string.msg_auth_unsuccessful);
            config.setDescription(R.string.error_wrong_spid3_code);
            config.setLayoutType(5);
            config.setButtonLabel(R.string.btn_label_close);
            config.setButtonAction(100);

            showMultiuseFragment(config);

            AnalyticsTracker.trackPage(getString(R.string.AUT06_c), getString(R.string.AUT06_cv));
            AnalyticsTracker.trackConversion(getString(R.string.AUT06_c), getString(R.string.AUT06_cv), getString(R.string.CONVERSION), "", getString(R.string.AUT06_CONVv));
            AnalyticsTracker.trackAdobeState(getString(R.string.AUT06_c), getString(R.string.AUT06_cv), getString(R.string.adobe_group_livello3));
            AnalyticsTracker.trackAdobeAction(getString(R.string.AUT06_c), getString(R.string.AUT06_cv), getString(R.string.adobe_group_livello3));
        } else if ("JLA-V2-S-0015".equals(payload)) {
            // A blocked code shows its own title and text in the same layout.
            showProgress(false);
            MultiUseConfig config = new MultiUseConfig();
            config.setBackgroundColor(R.color.background_grey_ec);
            config.setImage(R.drawable.op_negata);
            config.setMessage(R.string.pin_spid_3_blocked_title);
            config.setDescription(R.string.pin_spid_3_blocked_text);
            config.setLayoutType(5);
            config.setButtonLabel(R.string.btn_label_close);
            config.setButtonAction(100);

            showMultiuseFragment(config);

            AnalyticsTracker.trackPage(getString(R.string.AUT06_d), getString(R.string.AUT06_dv));
            AnalyticsTracker.trackConversion(getString(R.string.AUT06_d), getString(R.string.AUT06_dv), getString(R.string.CONVERSION), "", getString(R.string.AUT06_CONVv));
            AnalyticsTracker.trackAdobeState(getString(R.string.AUT06_d), getString(R.string.AUT06_dv), getString(R.string.adobe_group_livello3));
            AnalyticsTracker.trackAdobeAction(getString(R.string.AUT06_d), getString(R.string.AUT06_dv), getString(R.string.adobe_group_livello3));
        } else if ("JLA-V2-S-0017".equals(payload)) {
            // An unavailable code also uses the shared layout with action 100.
            showProgress(false);
            MultiUseConfig config = new MultiUseConfig();
            config.setBackgroundColor(R.color.background_grey_ec);
            config.setImage(R.drawable.op_negata);
            config.setMessage(R.string.pin_spid_3_not_available_title);
            config.setDescription(R.string.pin_spid_3_not_available_text);
            config.setLayoutType(5);
            config.setButtonLabel(R.string.btn_label_close);
            config.setButtonAction(100);

            showMultiuseFragment(config);

            AnalyticsTracker.trackPage(getString(R.string.AUT06_e), getString(R.string.AUT06_ev));
            AnalyticsTracker.trackConversion(getString(R.string.AUT06_e), getString(R.string.AUT06_ev), getString(R.string.CONVERSION), "", getString(R.string.AUT06_CONVv));
            AnalyticsTracker.trackAdobeState(getString(R.string.AUT06_e), getString(R.string.AUT06_ev), getString(R.string.adobe_group_livello3));
            AnalyticsTracker.trackAdobeAction(getString(R.string.AUT06_e), getString(R.string.AUT06_ev), getString(R.string.adobe_group_livello3));
        } else {
            // For an unknown code, the server abort is sent only for SH3-enrolled users; everyone
            // gets the failure screen.
            if (AppState.getInstance().sh3Enrolled) {
                abortTransaction();
            }

            showAuthFailed();
        }
    }

    private void abortTransaction() {
        // The helper gets the current transactionItem and is started without waiting for its
        // result.
        AbortTransactionHelper helper = new AbortTransactionHelper(getApplicationContext());
        helper.setTransactionItem(transactionItem);
        helper.start();
    }

    @Override
    public void onSetupResult(final Map<SetupTask.Status, List<SetupItem>> mapOfResults) {
        try {
            // The body is posted with runOnUiThread, so the dialog and fragment work run on the
            // main thread whichever thread delivers the setup result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    String result = null;
                    if (mapOfResults != null) {
                        result = mapOfResults.toString();
                        Log.d(TAG, result);
                    }

                    // A null map or any ERROR entry shows a dialog whose OK finishes the activity;
                    // the dialog is skipped when the activity is already finishing.
                    if (mapOfResults == null || mapOfResults.containsKey(SetupTask.Status.ERROR)) {
                        if (!isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AuthorizeAct.this);
                            builder.b(R.string.msg_error_during_setup)
                                    .c(R.string.label_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AuthorizeAct.this.finish();
                                        }
                                    });

                            builder.a(R.string.msg_title_error_during_setup);

                            AlertDialog dialog = builder.a();
                            dialog.show();
                        }
                    } else {
                        String dummyUserPid = AppState.getInstance().dummyUserPid;
                        String dummyUserPassword = AppState.getInstance().dummyUserPassword;

                        // A widget PID wins over a widget password. Each value is cleared after
                        // use so it is handled once, and only when both are null or empty does
                        // normal authorization start.
                        if (dummyUserPid != null && !"".equals(dummyUserPid)) {
                            //WIDGET
                            handleWidgetPid(dummyUserPid);

                            AppState.getInstance().dummyUserPid = null;
                        } else if (dummyUserPassword != null && !"".equals(dummyUserPassword)) {
                            //WIDGET
                            handleWidgetPassword(dummyUserPassword);

                            AppState.getInstance().dummyUserPassword = null;
                        } else {
                            //AUTORIZZAZIONE NORMALE DA NOTIFICA
                            AuthorizeAct.this.startAuthentication();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "ERROR on returning from setup " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onSetupFinished() {
        // Starts authentication directly, without the error and widget checks done in
        // onSetupResult.
        this.startAuthentication();
    }

    @Override
    public void onActionSelected(int btnId) {
        // Ids 1 and 2 open the PUK unlock screen or the dialer with the customer service number;
        // 99, 100 and 110 come from the result screens built in this class.
        if (btnId == 1) {
            Intent intent = new Intent(AuthorizeAct.this, UnlockWithPukAct.class);
            intent.putExtra("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY", true);
            startActivity(intent);
            finish();
        } else if (btnId == 2) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + this.getResources().getString(R.string.customer_service_number)));
            startActivity(callIntent);
        } else if (btnId == 99) {
            // Fingerprint enrollment is offered only on API 23 or higher, with fingerprint
            // enabled, the response flag set and an approved result. The fragment then receives
            // authCode under PCODE_ENROLL. In every other case handleRetry(true) runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintHelper.isFingerprintEnabled(this) && fingerprintAvailable && authSucceeded) {
                Fragment fragment = new FingerprintAuthFragment();

                Bundle args = new Bundle();
                args.putString("PCODE_ENROLL", authCode);
                fragment.setArguments(args);

                FragmentTransaction transaction = getSupportFragmentManager().a();
                transaction.a(fragment).b();
            } else {
                handleRetry(true);
            }
        } else if (btnId == 100) {
            // Action 100 never tries re-login; it leads to migration or login.
            handleRetry(false);
        } else if (btnId == 110) {
            // The session is cleared before DeactivateSH3ByOTPAct starts, and this activity
            // finishes.
            SessionManager.getInstance().clearSession();
            startActivity(new Intent(AuthorizeAct.this, DeactivateSH3ByOTPAct.class));
            finish();
        }
    }

    /**
     * The failure screen uses action 99. When authSucceeded is false, closing it reaches
     * handleRetry(true), which then goes to migration or login.
     */
    void showAuthFailed() {
        this.showProgress(false);
        this.inProgress = false;

        MultiUseConfig config = new MultiUseConfig();
        config.setBackgroundColor(R.color.background_grey_ec);
        config.setImage(R.drawable.op_negata);
        config.setMessage(R.string.msg_auth_unsuccessful);
        config.setDescription(R.string.msg_desc_auth_unsuccessful);
        config.setLayoutType(5);
        config.setButtonLabel(R.string.btn_label_close);
        config.setButtonAction(99);

        showMultiuseFragment(config);

        AnalyticsTracker.trackPage(getString(R.string.AUT06), getString(R.string.AUT06v));
        AnalyticsTracker.trackAdobeState(getString(R.string.AUT06), getString(R.string.AUT06v), getString(R.string.adobe_group_accesso));
    }

    @Override
    public void onAuthFailed() {
        this.showAuthFailed();
    }

    @Override
    public void onLoginReady(String authCode, boolean fingerprint) {
        // A null or empty code shows the failure screen. Otherwise the code and the fingerprint
        // choice are kept for executeAuthentication and handleRetry.
        if (authCode != null && !"".equals(authCode)) {
            this.fingerprintAuthorized = fingerprint;
            this.authCode = authCode;
            // For LOA4, one more fragment is pushed with the stored transaction payload and the
            // authentication waits for onPinEntered; otherwise it runs now.
            if (loa4Transaction) {
                AuthorizeLOA4Fragment fragment = new AuthorizeLOA4Fragment();
                Bundle args = new Bundle();
                args.putString("PAYLOAD_KEY", transactionItem.getPayload());
                args.putSerializable("TRANSACTION_ITEM_KEY", transactionItem);
                args.putString("PCODE_ENROLL", null);
                fragment.setArguments(args);
                FragmentTransaction transaction;
                try {
                    transaction = getSupportFragmentManager().a();
                    // The four animations cover enter, exit, pop enter and pop exit, so going back
                    // slides the other way.
                    transaction.a(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                            .a(fragment).c();
                } catch (Exception e) {
                    Log.w(TAG, "" + e.getLocalizedMessage());
                    this.finish();
                }
            } else {
                executeAuthentication();
            }
        } else {
            this.showProgress(false);
            this.showAuthFailed();
        }
    }

    @Override
    public void onPinEntered(String pin) {
        // Depends on authCode and the other fields already set by onLoginReady and
        // onPayloadReceived.
        userPin = pin;
        executeAuthentication();
    }

    /**
     * Picks one of four tasks from the LOA4 flag and the SH3 enrollment. Only the LOA4 tasks get
     * userPin. KeyUsageTask gets no quateren challenge, and QuaterenTask gets no fingerprint flag.
     */
    private void executeAuthentication() {
        // The spinner and inProgress are set before the chosen task is created, so onResume keeps
        // showing progress while it runs.
        this.showProgress(true);
        this.inProgress = true;

        boolean isUserEnrolledToSh3 = AppState.getInstance().sh3Enrolled;

        // For example, a LOA4 transaction for an SH3 user uses Loa4FingerprintTask, LOA4 without
        // SH3 uses Loa4Task, SH3 alone uses KeyUsageTask and neither uses QuaterenTask.
        if (loa4Transaction) {
            if (isUserEnrolledToSh3) {
                loa4FingerprintTask=new Loa4FingerprintTask(this, this);
                loa4FingerprintTask.setup(certUserShKey, authCode, userPin, quaterenChallenge, transactionItem, payload, secureHolderKey, fingerprintAuthorized);
            } else {
                loa4Task=new Loa4Task(this, this);
                loa4Task.setup(certUserShKey, authCode, userPin, quaterenChallenge, transactionItem, payload, secureHolderKey, fingerprintAuthorized);
            }
        } else {
            // UTENTE SH3
            if (isUserEnrolledToSh3) {
                this.keyUsageTask = new KeyUsageTask(this, this);
                keyUsageTask.setup(certUserShKey, authCode, transactionItem, payload, secureHolderKey, fingerprintAuthorized);
            } else {
                this.quaterenTask = new QuaterenTask(this, this);
                quaterenTask.setup(certUserShKey, authCode, quaterenChallenge, transactionItem, payload, secureHolderKey);
            }
        }
    }

    private void handleRetry(boolean invokePid) {
        // A JODSESSIONPI cookie restarts migration whatever invokePid is. Without it, re-login
        // happens only when invokePid and authSucceeded are both true; otherwise the user goes to
        // login.
        if (SessionManager.getInstance().getCookie("JODSESSIONPI") != null) {
            // FLOW DI MIGRAZIONE, TENTO DI AVVIARE NUOVAMENTE IL PROCESSO DI MIGRAZIONE
            new MigrationStarter(this).start();
        } else {
            if (invokePid && authSucceeded) {
                this.showProgress(true);

                // quaterenEnrolled is checked before sh3Enrolled here, the reverse of
                // startAuthentication.
                if (AppState.getInstance().quaterenEnrolled) {
                    Context context = this;

                    // The quateren request adds a certificate from AnalyticsTracker and uses the
                    // certUserShKey field, with the "quaterenLogin" operation and the stored
                    // authCode.
                    org.syroto.mobile.android.secureholder.c.b_2 certificate = AnalyticsTracker.getCertificate(context);

                    m request = new m();
                    request.c(ServerConfig.getInstance().getSecureHolderUrl() + "jod-secure-holder");
                    String counter = "main-" + new Random().nextInt();
                    request.d(counter);
                    request.b(certUserShKey);
                    request.a("quaterenLogin");
                    request.e(authCode);
                    request.a(certificate);

                    AuthorizeAct.SecureHolderTask task = new AuthorizeAct.SecureHolderTask();
                    task.execute(new m[]{request});
                } else if (AppState.getInstance().sh3Enrolled) {
                    // The SH3 request reads the certificate key again from preferences instead of
                    // using certUserShKey. It always adds POSTEID, and adds FINGER as well when
                    // fingerprintAuthorized is set.
                    String certKey = getSharedPreferences("cert_preferences", 0).getString("CERT_USER_SH_KEY", "");

                    m request = new m();
                    request.c(ServerConfig.getInstance().getSecureHolderUrl() + "jod-secure-holder");
                    String counter = "main-" + new Random().nextInt();
                    request.d(counter);
                    request.b(certKey);
                    request.a("sh2Login");
                    request.e(authCode);
                    request.a(org.syroto.mobile.android.sca.secureholder.v3.e.a_2.POSTEID);
                    if (fingerprintAuthorized) {
                        request.a(org.syroto.mobile.android.sca.secureholder.v3.e.a_2.FINGER);
                    }

                    AuthorizeAct.SecureHolderTask task = new AuthorizeAct.SecureHolderTask();
                    task.execute(new m[]{request});
                } else {
                    // A user enrolled in neither scheme cannot re-login, so login opens.
                    this.goToLogin();
                }
            } else {
                this.goToLogin();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back acts like closing a success screen and never falls through to the default back
        // behaviour.
        handleRetry(true);
    }

    public void showGenericError(Activity activity) {
        // A null activity shows nothing; closing the dialog calls handleRetry(false), and any
        // throwable while building or showing it is swallowed.
        if (activity != null) {
            try {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.a("Errore generico di comunicazione")
                        .b(R.string.btn_label_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                handleRetry(false);
                            }
                        });

                dialog.a(R.string.app_name);
                dialog.a().show();
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Sends one re-login request to the secure holder off the main thread, then on the main thread
     * posts the result to the login endpoint. Any outcome other than a 200 carrying X-PID ends in
     * goToLogin.
     */
    final class SecureHolderTask extends AsyncTask<m, Void, org.syroto.mobile.android.secureholder.e.j> {
        SecureHolderTask() {
        }

        @Override
        protected org.syroto.mobile.android.secureholder.e.j doInBackground(m... params) {
            org.syroto.mobile.android.secureholder.e.j ret = null;
            try {
                // Any exception becomes a null result, which onPostExecute treats as failure and
                // answers by going to login.
                ret = org.syroto.mobile.android.secureholder.a_2.a(AuthorizeAct.this).a(params[0]);
            } catch (Exception e) { }
            return ret;
        }

        @Override
        protected void onPostExecute(org.syroto.mobile.android.secureholder.e.j paramK) {
            super.onPostExecute(paramK);
            Log.d(TAG, " ESITO : " + paramK);
            if (paramK != null) {
                Log.d(TAG, " ESITO OPERAZIONE : " + paramK.b());
                // Only the status "0" continues; any other status, or a null result, hides
                // progress and goes to login.
                if ("0".equals(paramK.b())) {
                    final AuthorizeAct activity = AuthorizeAct.this;
                    String payloadB64 = paramK.e();

                    // The level sent is one below BaseLoginFragment.LoginState.authLevel; for
                    // example, an authLevel of 3 sends "2".
                    String authLevel = (BaseLoginFragment.LoginState.authLevel - 1) + "";

                    Map<String, String> customData = new HashMap<>();
                    customData.put("authLevel", authLevel);

                    String payload = AnalyticsTracker.buildLoginPayload(activity, "login", customData);

                    // RetrofitFactory is initialised with the activity before the login client is
                    // created.
                    RetrofitFactory.init(activity);

                    loginCall = RetrofitFactory.create(ServerConfig.getInstance().getLoginUrl(), IActionsLogin.class, GsonConverterFactory.create(), true)
                            .doLoginPost(payload, payloadB64);

                    // onCallResponse and onError both hide progress and go to login.
                    loginCall.enqueue(new ApiCallback<Void>(activity) {
                        @Override
                        public void onCallResponse(Call<Void> call, Response<Void> response) {
                            activity.showProgress(false);
                            activity.goToLogin();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            activity.showProgress(false);
                            activity.goToLogin();
                        }

                        @Override
                        public void onSuccess(Response<Void> response) {
                            activity.showProgress(false);
                            // A 200 with an X-PID header stores the decoded PID in AppState, saves
                            // the raw header through AnalyticsTracker and goes home. A 200 without
                            // the header only hides progress. A decode exception is logged and the
                            // screen stays.
                            if (response.code() == 200) {
                                Headers headers = response.headers();
                                String pid = headers.get("X-PID");
                                if (pid != null) {
                                    try {
                                        String decodedPid = AnalyticsTracker.decodePid(activity, pid);
                                        AppState.getInstance().pid = decodedPid;
                                        AnalyticsTracker.savePid(activity, pid);
                                        activity.goHome();
                                    } catch (Exception ex) {
                                        Log.e(TAG, "" + ex.getLocalizedMessage());
                                    }
                                }
                            } else {
                                // Any status other than 200 goes to login.
                                activity.goToLogin();
                            }
                        }
                    });
                } else {
                    AuthorizeAct.this.showProgress(false);
                    AuthorizeAct.this.goToLogin();
                }
            } else {
                AuthorizeAct.this.showProgress(false);
                AuthorizeAct.this.goToLogin();
            }
        }
    }
}
