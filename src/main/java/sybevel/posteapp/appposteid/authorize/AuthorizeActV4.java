/*
 * Runs the approval of one pending transaction. The transaction comes from a push extra or a VIEW
 * deep link. Setup tasks run first unless the app was paused; then a challenge is requested, a
 * fingerprint or PIN fragment is shown, the challenge is signed locally and the signature is
 * posted to the server. Every outcome funnels into onError(result, code, type), which shows the
 * authorized dialog or passes to handleErrorCode; the dialogs it shows carry button targets (99,
 * 100, 110) that handleAction interprets. The flags inProgress, dialogVisible, mobileBrowser,
 * loa4Transaction and fingerprintEnabled steer the spinner, the dialog buttons and the choice of
 * fragment, and transaction and challenge survive recreation through the saved-state bundle.
 */
package sybevel.posteapp.appposteid.authorize;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import sybevel.posteapp.appposteid.R;

import common.util.text.log.AppLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.auth.fragment.AuthCardFragment;
import app.auth.fragment.AuthHost;
import app.auth.fragment.AuthMode;
import app.auth.fragment.ChallengeRequester;
import app.auth.fragment.DenyRequester;
import app.auth.fragment.FingerprintAuthFragment;
import app.auth.fragment.FinishOnClickListener;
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

import org.json.JSONObject;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.fingerprint.PinKeyGenerator;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.models.authorizev4.AzV4Res;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;
import sybevel.posteapp.appposteid.welcome.WelcomeAct;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

import sca.client.ScaLibrary;
import app.auth.device.AuthMethod;
import app.auth.device.ExtendedDeviceInfo;
import sca.client.request.SignRequest;

/**
 * Activity che gestisce l'autorizzazione v4.
 * Si occupa della richiesta del challenge al BE, del passaggio
 * dei parametri al suo fragment per autenticare la request, della firma locale e della nuova request
 * con sign/jti/codici per avere la conferma finale dal server.
 */
public class AuthorizeActV4 extends NoMenuAct implements AuthHost, ResultCallback, DenyRequester.DenyListener, ChallengeRequester.ChallengeListener, MultiUseFragment.MultiUseListener {


    public static final String TAG = AuthorizeActV4.class.getSimpleName();


    /**
     * PIN stored by onPinSubmit. signAndSend uses it as the first part of the local signature and
     * sends it as userpin. handleAction(99) passes it to the fingerprint enrollment fragment. It
     * is not saved across recreation.
     */
    public String pinCode;

    /**
     * Transazione ricevuta da push o deep link
     */
    public Transaction transaction;

    /**
     * Gestione per la chiamata al DenyRequester, che notificherà il BE che la transazione è stata negata
     */
    public DenyRequester challengeHelper;

    /**
     * Set by onPinSubmit. When true, signAndSend reports authzTool FINGER instead of POSTEID. It
     * is saved and restored with the instance state.
     */
    public boolean fingerprintAuthorized;
    /**
     * Starts true and is overwritten only when the challenge carries a non-null fingerprint flag.
     * On SDK 23+ it selects FingerprintAuthFragment in showChallenge, and it gates both the
     * PIN-ERR-3 fingerprint reset and the enrollment prompt in handleAction(99).
     */
    public boolean fingerprintEnabled = true;
    /**
     * Parsed from the challenge's isMobile string. When true, most result dialogs are built
     * without a primary button, and the authorized dialog shows a checkbox instead.
     */
    public boolean mobileBrowser = false;
    /**
     * Set true only by the authorized and denied result dialogs, and reset by the error paths.
     * handleAction(99) offers fingerprint enrollment only while it is true.
     */
    public boolean dialogVisible = false;
    /**
     * True while a challenge, setup, deny or sign request is pending. onResume uses it to show the
     * progress indicator again after the activity returns to the foreground.
     */
    public boolean inProgress = false;

    /**
     * Indica una transazione di livello 4
     */
    public boolean loa4Transaction = false;

    /**
     * Challenge ricevuto dal BE
     */
    public ChallengeV4Res challenge = null;

    /**
     * Tipo di avvio dell'autorizzazione
     */
    public AuthMode startPointType = null;

    /**
     * Gestione del clear della sessione
     */
    public void clearLocalSession() {

        // The preference reset and shortcut removal are wrapped together so that a failure in them
        // is logged and does not stop the cookie and tracking cleanup below.
        try {

            // commit() writes synchronously, so the cleared flag is stored before
            // handleErrorCode's USER-ERR-2 branch calls onCancelled and starts LoginAct.
            getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).edit()
                    .putBoolean("SH3_ENROLLMENT_COMPLETED", false)
                    .commit();
            // With dialogShown false, the next verifyTransaction shows the not-ready dialog and
            // the next signAndSend fails with sh_error.
            AppState.getInstance().dialogShown = false;

            // Dynamic shortcut, v25+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

                // Shortcut-service failures are caught here and do not reach the outer catch.
                try {
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                    shortcutManager.removeAllDynamicShortcuts();
                } catch (Exception e) {
                    String tmpErr = "";
                    tmpErr = tmpErr + e.getLocalizedMessage();
                }
            }

        } catch (Exception e) {
            AppLog.logError(e, AppLog.logBuilder(""));
        }

        // These run outside the try, so cookies and tracking data are cleared even when the
        // preference write throws.
        SharedCookieJar.getInstance().clearCookies();

        AppState.getInstance().trackingData = null;
    }

    /**
     * Verifica la validità della transazione richiedendola al BE per un successivo sign
     */
    public void verifyTransaction() {

        // The spinner is shown before branching, and each failing branch below hides it again.
        inProgress = true;
        showProgress(true);


        // dialogShown acts as a precondition for requesting the challenge; clearLocalSession
        // resets it to false.
        if (AppState.getInstance().dialogShown) {

            if (transaction != null) {

                // The requester reports back to this activity through onChallengeReceived or
                // onChallengeFailed.
                new ChallengeRequester(this, this).requestChallenge(transaction);

            } else {

                showProgress(false);
                inProgress = false;
                // Trace: "empty_transaction" hits the default branch of handleErrorCode, which
                // shows the retry dialog. Type "app_error" means sendErrorSignal sends nothing.
                onError(false, "empty_transaction", "app_error");
            }

        } else {

            // Not-ready branch: a full-screen dialog whose primary target 100 maps in handleAction
            // to exitOrLogout.
            showProgress(false);
            inProgress = false;
            dialogVisible = false;
            MultiUseArgs args = new MultiUseArgs();
            args.backgroundRes = 2131099677;
            args.hasToolbar = true;
            args.imageRes = 2131230967;
            args.titleRes = 2131756061;
            args.titleBarTextRes = 2131756061;
            args.subtitleRes = 2131755762;
            // When the page runs in a mobile browser, no primary button is added and the dialog
            // offers no exit action.
            if (!mobileBrowser) {
                args.primaryStyle = 1;
                args.primaryText = 2131755328;
                args.primaryTarget = 100;
                args.hasPrimary = true;
            }

            args.dismissCode = 100;

            showMultiuseDialog(args);
        }
    }

    /**
     * Mostra dialog per errori 3 volte errato
     */
    public final void showRetryDialog() {

        // This dialog is reached from handleErrorCode, so the spinner and flags are cleared here
        // as well.
        this.showProgress(false);
        this.inProgress = false;
        this.dialogVisible = false;
        MultiUseArgs args = new MultiUseArgs();
        args.backgroundRes = 2131099677;
        args.imageRes = 2131231004;
        args.titleRes = 2131755713;
        args.subtitleRes = 2131755731;
        if (!mobileBrowser) {
            args.primaryStyle = 5;
            args.primaryText = 2131755328;
            // Target 99 offers fingerprint enrollment only while dialogVisible is true. Because
            // this method just set it false, a tap goes straight to exitOrLogout.
            args.primaryTarget = 99;
            args.hasPrimary = true;
        }

        showMultiuseDialog(args);


        // The tracking label depends on whether the transaction is level 4.
        if (loa4Transaction) {
            AppUtils.sendTrackingEvent(getString(2131755050), getString(2131755060), getString(2131755290));
        } else {
            AppUtils.sendTrackingEvent(getString(2131755050), getString(2131755060), getString(2131755284));
        }

    }

    /**
     * Mostra un success dialog "positivo"
     */
    public void showAuthorizedResult() {

        // Setting dialogVisible true lets the target 99 below offer fingerprint enrollment before
        // leaving.
        dialogVisible = true;

        /*
         Tracking authorize operation
         */
        AnalyticsHelper mAnalyticsHelper = AnalyticsHelper.getInstance();
        // The conversion event and the state-update event use the same three tracking strings.
        mAnalyticsHelper.trackConversion(getString(2131755040), getString(2131755046), getString(2131755291));
        mAnalyticsHelper.trackStateUpdate(getString(2131755040), getString(2131755046), getString(2131755291));

        MultiUseArgs args = new MultiUseArgs();
        args.backgroundRes = 2131099734;
        args.titleRes = 2131755712;
        // On a mobile browser the dialog shows a checkbox and has no primary button;
        // onCheckChanged2 ignores changes to that checkbox.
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

        showMultiuseDialog(args);
    }

    /**
     * Mostra un dialog per l'operazione negata
     */
    public void showDeniedResult() {

        // dialogVisible is set true, but target 100 goes to exitOrLogout without checking it.
        dialogVisible = true;

        MultiUseArgs args = new MultiUseArgs();
        args.backgroundRes = 2131099677;
        args.imageRes = 2131231004;
        args.titleRes = 2131755709;
        args.subtitleRes = -1;
        if (!mobileBrowser) {
            args.primaryStyle = 5;
            args.primaryText = 2131755328;
            args.primaryTarget = 100;
            args.hasPrimary = true;
        }

        showMultiuseDialog(args);
    }

    /**
     * Gestione dell'intent che ha aperto l'activity
     */
    public final void handleIntent() {
        AppState appState = AppState.getInstance();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = null;

        // The card fragment is added first. The challenge fragments and dialogs added later use
        // add rather than replace, so they stack on top of it in the same container.
        AuthCardFragment pf = new AuthCardFragment();

        ft = fm.beginTransaction();
        ft.add(R.id.container, pf, null);
        ft.commit();


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(12369);

        // transazione da push
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("pushBean")) {

            // A push delivers the whole Transaction serialized under the "pushBean" extra.
            transaction = (Transaction) getIntent().getExtras().getSerializable("pushBean");

            AppLog.logBuilder("jti: ").append(transaction.getJti()).toString();
            String tempMessage = "clusterID: " + transaction.getClusterID();

            // deeplink da app esterne
        } else if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.VIEW") && getIntent().getData() != null && getIntent().getData().toString() != null && !"".equals(getIntent().getData().toString()) && getIntent().getData().getQueryParameter("tranId") != null && !"".equals(getIntent().getData().getQueryParameter("tranId"))) {

            AppLog.logBuilder("deep link ----> ").append(getIntent().getData()).toString();
            String tempMessage = "transaction id deep link ----> " + getIntent().getData().getQueryParameter("tranId");
            tempMessage = "clusterid deep link ----> " + getIntent().getData().getQueryParameter("clusterID");

            // A deep link builds a Transaction from query parameters: tranId becomes the jti and
            // must be non-empty, while clusterID may be null.
            transaction = new Transaction();
            transaction.setJti(getIntent().getData().getQueryParameter("tranId"));
            transaction.setClusterID(getIntent().getData().getQueryParameter("clusterID"));

        } else {

            // With neither source present, the error dialog is shown and neither the start point
            // nor the challenge request is processed.
            onError(false, "empty_transaction", "app_error");
            return;
        }

        // Salvo il tipo di startpoint dell'activity
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("AUTH_STARTPOINT_TYPE_KEY")) {

            // The start point is read only from extras, so a deep link without extras keeps the
            // previous value. It matters only for the challenge-not-found case in handleErrorCode.
            startPointType = (AuthMode) getIntent().getExtras().getSerializable("AUTH_STARTPOINT_TYPE_KEY");
        }

        // controllo se l'app era in pause
        if (!appState.paused) {

            // When the app was not paused, setup tasks run first and onResults calls
            // verifyTransaction on success. When it was paused, setup is skipped.
            startChallengeRequest();

        } else {

            verifyTransaction();
        }

    }

    /**
     * Avvia i task di setup
     */
    public void startChallengeRequest() {

        showProgress(true);
        inProgress = true;

        // TaskManager gets the activity wrapped in an ActivityHolder and this activity as its
        // ResultCallback, so dispatch results arrive in onResults.
        ActivityHolder activityHolder = new ActivityHolder();
        activityHolder.activity = this;
        TaskManager taskManager = new TaskManager(activityHolder, this);
        taskManager.dispatch();
    }

    /**
     * Notifica al BE il rifiuto della transazione
     */
    @Override
    public void onPinRequired() {

        // Sends a deny for the current challenge; the answer comes back in onDenyResult2.
        showProgress(true);
        inProgress = true;
        // The requester is kept in challengeHelper and sends the challenge currently held in the
        // challenge field.
        challengeHelper = new DenyRequester(this, this);
        challengeHelper.sendDenyRequest(challenge);
    }

    /**
     * Callback dal ChallengeRequester in caso di errore nella richiesta del challenge
     */
    @Override
    public void onChallengeFailed(boolean success, String resultCode, String resultType) {

        // The incoming success flag is not used; a challenge failure is always reported as false.
        onError(false, resultCode, resultType);
    }

    /**
     * Callback dal DenyRequester
     */
    @Override
    public void onDenyResult2(boolean result, String code, String type) {

        inProgress = false;
        showProgress(false);

        // The challenge is published to AppState before branching, as onError also does.
        AppState.getInstance().challengeResponse = challenge;

        // A successful deny is tracked and shows the denied dialog. A failed deny goes directly to
        // handleErrorCode, so the authorized path is never reached from here.
        if (result) {

            AppUtils.sendTrackingEvent(getString(2131755047), getString(2131755049), getString(2131755284));
            showDeniedResult();

        } else {
            handleErrorCode(code, type);
        }

        String tempString = "deny result: " + result + " " + code;
    }

    /**
     * Esito dell'autorizzazione
     */
    @Override
    public void onError(boolean result, String errorCode, String errorType) {

        showProgress(false);
        inProgress = false;

        // Despite its name, this method handles both outcomes: result true means authorized.
        AppState.getInstance().challengeResponse = challenge;

        // authorized
        if (result) {

            // On success the session is marked active before the shortcut and dialog steps.
            AppState.getInstance().setSessionActive(true);

            // Dynamic shortcut, v25+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

                // All dynamic shortcuts are replaced by a single one that opens WelcomeAct. Any
                // failure is logged and does not stop the result dialog.
                try {
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                    shortcutManager.removeAllDynamicShortcuts();

                    Intent intentShowTheBest = new Intent(this, WelcomeAct.class);
                    intentShowTheBest.setAction(Intent.ACTION_VIEW);
                    ShortcutInfo shortcutShowTheBest = new ShortcutInfo.Builder(this, getResources().getString(2131756037))
                            .setShortLabel(getResources().getString(2131755642))
                            .setLongLabel(getResources().getString(2131755587))
                            .setIcon(Icon.createWithResource(this, 2131230885))
                            .setIntent(intentShowTheBest)
                            .build();


                    shortcutManager.addDynamicShortcuts(Arrays.asList(shortcutShowTheBest));
                } catch (Exception e) {
                    AppLog.logError(e, AppLog.logBuilder(""));
                }

            }
        }

        // A second check on result keeps the shortcut work apart from the choice of dialog.
        if (result) {

            showAuthorizedResult();

        } else {

            handleErrorCode(errorCode, errorType);
        }

        String tempString = "authorization result: " + result;

    }


    /**
     * Callback dal Fragment per accettazione PIN
     */
    @Override
    public void onPinAccepted(String loa4Pin) {

        // Callback from the LOA4 PIN fragment. Signing for a level-4 transaction happens only
        // here, using the pinCode stored earlier by onPinSubmit.
        signAndSend(loa4Pin);
    }

    /**
     * Callback dal click sui bottoni del Fragment
     */
    @Override
    public void onButtonClicked(int action) {
        // The fragment's button codes go through the same mapping as the dialog targets: 2, 99,
        // 100 and 110.
        handleAction(action);
    }


    @Override
    public void onAuthorized() {
        // login ok
        startActivity(new Intent(this, HomeAct.class));
        // Finishing right after starting HomeAct keeps Back from returning to this screen.
        this.finish();

        AppState.getInstance().messages = null;
    }

    @Override
    public void onBackPressed() {

        // Back never just pops the stacked fragments; it leaves for home or login depending on
        // session validity.
        exitOrLogout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These fields are not declared in this class; they are set before super.onCreate so the
        // base setup sees them.
        sessionExpired = true;
        welcomeDismissed = true;

        super.onCreate(savedInstanceState);

        // The intent is handled only on first creation. After recreation, the FragmentManager
        // restores the fragments and onRestoreInstanceState restores the fields, so calling
        // handleIntent again would stack duplicates.
        if (savedInstanceState == null) {
            handleIntent();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleIntent reads getIntent(). Each new intent adds another
        // AuthCardFragment on top of the container.
        setIntent(intent);

        handleIntent();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // ripristino lo stato
        transaction = (Transaction) savedInstanceState.getSerializable("pushBean");
        // The keys mirror onSaveInstanceState. pinCode, inProgress, dialogVisible and
        // fingerprintEnabled are not saved, so they return to their defaults after recreation.
        challenge = (ChallengeV4Res) savedInstanceState.getSerializable("CHALLENGE_KEY");
        fingerprintAuthorized = savedInstanceState.getBoolean("IS_FINGERPRINT_AUTHORIZED_KEY");
        loa4Transaction = savedInstanceState.getBoolean("LOA4_TRANSACTION_KEY");
        mobileBrowser = savedInstanceState.getBoolean("IS_MOBILE_BROWSER_KEY");
        startPointType = (AuthMode) savedInstanceState.getSerializable("AUTH_STARTPOINT_TYPE_KEY");

    }

    @Override
    public void onResume() {
        super.onResume();

        if (inProgress) {
            // Brings the spinner back if a request started before the pause is still pending.
            showProgress(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // salvo lo stato
        super.onSaveInstanceState(outState);

        // The transaction is stored under the same "pushBean" key that the push intent uses.
        outState.putSerializable("pushBean", transaction);
        outState.putSerializable("CHALLENGE_KEY", challenge);
        outState.putBoolean("IS_FINGERPRINT_AUTHORIZED_KEY", fingerprintAuthorized);
        outState.putBoolean("LOA4_TRANSACTION_KEY", loa4Transaction);
        outState.putBoolean("IS_MOBILE_BROWSER_KEY", mobileBrowser);
        outState.putSerializable("AUTH_STARTPOINT_TYPE_KEY", startPointType);
    }


    @Override
    public void onChallengeReceived(ChallengeV4Res arg) {

        // Validation of the payload and the choice of fragment happen in showChallenge.
        showChallenge(arg);
    }


    @Override
    public void onCancelled() {


        // Unlike clearLocalSession, this leaves the enrollment preference and shortcuts untouched
        // before going to login.
        SharedCookieJar.getInstance().clearCookies();

        AppState.getInstance().trackingData = null;

        startActivity(new Intent(this, LoginAct.class));

        this.finish();
    }


    public void retryAuthorization() {

        // Requests the challenge again without rerunning the setup tasks.
        verifyTransaction();
    }


    public void showNetworkError() {
        showProgress(false);
        dialogVisible = false;
        // Reached from handleErrorCode's "net" branch, which signAndSend triggers when the HTTP
        // call fails.
        showGenericError((Activity) this);

    }

    public void showCertError() {

        // The spinner is not touched here because handleErrorCode has already cleared it. Target
        // and dismiss code 110 lead handleAction to clear cookies and open DeactivateSH3ByOTPAct.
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
        args.dismissCode = 110;
        args.hasPrimary = true;
        showMultiuseDialog(args);
    }


    /**
     * Torna alla home se c'è una sessione attiva, altrimenti al login
     */
    public final void exitOrLogout() {

        // Uses AppUtils.isSessionValid, not the local flags, to choose between home and login.
        if (AppUtils.isSessionValid(this)) {

            onAuthorized();

        } else {

            onCancelled();
        }
    }


    /**
     * Mostra il challenge fragment
     *
     * @param payload risposta parsata del BE
     */
    public void showChallenge(ChallengeV4Res payload) {

        showProgress(false);
        inProgress = false;

        // The challenge, randK and transaction description must all be non-null and non-empty.
        // Otherwise the payload is rejected as payload_not_valid, which is signalled to the server
        // when the transaction's jti and clusterID are known.
        if (!"".equals(payload) && payload.getTransactionChallenge() != null && !"".equals(payload.getTransactionChallenge())
                && payload.getRandK() != null && !"".equals(payload.getRandK())
                && payload.getTransactionDescription() != null && !"".equals(payload.getTransactionDescription())) {
            challenge = payload;

            // isMobile is a string: "true" sets mobileBrowser, any other non-empty string clears
            // it, and null or empty keeps the previous value.
            if (challenge.isMobile() != null && !"".equals(challenge.isMobile())) {
                mobileBrowser = Boolean.parseBoolean(challenge.isMobile());
            }

            // The flag is a boxed Boolean; null keeps the current value, which starts as true.
            if (challenge.isFingerprint() != null) {
                fingerprintEnabled = challenge.isFingerprint();
            }

            // Only a level of exactly "4" sets loa4Transaction. Nothing in this method sets it
            // back to false.
            if (challenge.getTransactionDescription().getLevel() != null && "4".equals(challenge.getTransactionDescription().getLevel())) {

                // Variabile di controllo per i pin loa4
                loa4Transaction = true;
            }

        } else {

            onError(false, "payload_not_valid", "app_error_notify_to_be");
            return;
        }

        Fragment f = null;

        // On SDK 23+ with fingerprint enabled, FingerprintAuthFragment is used; otherwise
        // AuthorizeV4Fragment. Both get the challenge under two keys and a null enrollment PIN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintEnabled) {

            f = new FingerprintAuthFragment();

        } else {

            f = new AuthorizeV4Fragment();
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("PAYLOAD_KEY", payload);
        bundle.putSerializable("TRANSACTION_ITEM_KEY", challenge);
        bundle.putString("PINCODE_FOR_ENROLL_FINGERPRINT", null);

        f.setArguments(bundle);

        try {
            FragmentManager fm = getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();

            ft.add(R.id.container, f, null);

            // Allowing state loss lets the fragment be added even when the challenge callback
            // arrives after the instance state was saved.
            ft.commitAllowingStateLoss();

        } catch (Exception e) {
            AppLog.logBuilder("").append(e.getLocalizedMessage()).toString();
            // If the fragment cannot be added, the activity closes because there is no other way
            // to show the challenge.
            finish();
        }

    }

    /**
     * Gestione degli errori
     */
    public void handleErrorCode(String resultCode, String errorType) {

        showProgress(false);
        inProgress = false;
        dialogVisible = false;

        // A missing code or type shows the retry dialog. sendErrorSignal still runs at the end but
        // sends nothing unless the type is app_error_notify_to_be.
        if (errorType == null || "".equals(errorType) || resultCode == null || "".equals(resultCode)) {
            showRetryDialog();
        } else {
            switch (resultCode) {
                // A PIN error resets fingerprint use while keeping the enrollment, and deletes the
                // stored PIN key before showing the retry dialog.
                case "PIN-ERR-3":

                    // blocco fingerprint o disabilitazione in caso di errore
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintEnabled) {
                        FingerprintHelper.disableFingerprintKeepEnroll(this);
                        PinKeyGenerator.deleteStoredKey(this);
                    }

                    AppUtils.sendTrackingEvent(getString(2131755051), getString(2131755052), getString(2131755290));

                    this.showRetryDialog();
                    break;

                case "CERT-ERR-2":

                    this.showCertError();
                    break;

                // Wipes the local enrollment flag, shortcuts, cookies and tracking data, then
                // moves to login.
                case "USER-ERR-2":
                    this.clearLocalSession();
                    this.onCancelled();
                    break;

                // This code and the two that follow each show a dialog with their own title,
                // subtitle and tracking labels and a target of 100, so the button exits without
                // offering enrollment.
                case "JLA-V2-S-0007":

                    showProgress(false);
                    inProgress = false;

                    MultiUseArgs args = new MultiUseArgs();
                    args.backgroundRes = 2131099677;
                    args.imageRes = 2131231004;
                    args.titleRes = 2131755713;
                    args.subtitleRes = 2131755494;

                    if (!mobileBrowser) {
                        args.primaryStyle = 5;
                        args.primaryText = 2131755328;
                        args.primaryTarget = 100;
                        args.hasPrimary = true;
                    }

                    showMultiuseDialog(args);

                    AppUtils.sendTrackingEvent(getString(2131755053), getString(2131755054), getString(2131755290));
                    break;

                case "JLA-V2-S-0015":

                    showProgress(false);
                    inProgress = false;

                    MultiUseArgs args2 = new MultiUseArgs();
                    args2.backgroundRes = 2131099677;
                    args2.imageRes = 2131231004;
                    args2.titleRes = 2131755904;
                    args2.subtitleRes = 2131755903;

                    if (!mobileBrowser) {
                        args2.primaryStyle = 5;
                        args2.primaryText = 2131755328;
                        args2.primaryTarget = 100;
                        args2.hasPrimary = true;
                    }

                    showMultiuseDialog(args2);

                    AppUtils.sendTrackingEvent(getString(2131755055), getString(2131755056), getString(2131755290));
                    break;

                case "JLA-V2-S-0017":

                    showProgress(false);
                    inProgress = false;

                    MultiUseArgs args3 = new MultiUseArgs();
                    args3.backgroundRes = 2131099677;
                    args3.imageRes = 2131231004;
                    args3.titleRes = 2131755906;
                    args3.subtitleRes = 2131755905;

                    if (!mobileBrowser) {
                        args3.primaryStyle = 5;
                        args3.primaryText = 2131755328;
                        args3.primaryTarget = 100;
                        args3.hasPrimary = true;
                    }

                    showMultiuseDialog(args3);

                    AppUtils.sendTrackingEvent(getString(2131755057), getString(2131755058), getString(2131755290));
                    break;

                // The expired-challenge dialog uses target 99, but dialogVisible was cleared
                // above, so handleAction goes to exitOrLogout.
                case "v4_challenge_expired":

                    MultiUseArgs args_expired2 = new MultiUseArgs();
                    args_expired2.backgroundRes = 2131099677;
                    args_expired2.imageRes = 2131230952;
                    args_expired2.titleRes = 2131755711;
                    args_expired2.subtitleRes = 2131755710;

                    if (!mobileBrowser) {
                        args_expired2.primaryStyle = 5;
                        args_expired2.primaryText = 2131755328;
                        args_expired2.primaryTarget = 99;
                        args_expired2.hasPrimary = true;
                    }

                    showMultiuseDialog(args_expired2);

                    AppUtils.sendTrackingEvent(getString(2131755061), getString(2131755063), getString(2131756001));

                    break;

                case "net":

                    showNetworkError();
                    break;

                case "start_setup":

                    // Raised by onResults when a setup task failed; the neutral button uses
                    // FinishOnClickListener.
                    AlertDialog.Builder up_dialog = new AlertDialog.Builder(this);

                    up_dialog.setMessage(2131755764)
                            .setNeutralButton(2131755595, new FinishOnClickListener(this));
                    up_dialog.setTitle(2131755848);


                    up_dialog.create().show();

                    break;

                // gestione errore challenge not found su service qrcode
                case "v4_invalid_request_challenge_not_found":

                    // se era startpoint QRCode si gestisce diversamente
                    if (startPointType != null && startPointType == AuthMode.QRCODE) {

                        // A QR-code start point gets its own not-found dialog; other start points
                        // fall back to the retry dialog.
                        MultiUseArgs args_not_found = new MultiUseArgs();
                        args_not_found.backgroundRes = 2131099677;
                        args_not_found.imageRes = 2131230967;
                        args_not_found.titleRes = 2131755802;
                        args_not_found.subtitleRes = 2131755744;

                        if (!mobileBrowser) {
                            args_not_found.primaryStyle = 5;
                            args_not_found.primaryText = 2131755328;
                            args_not_found.primaryTarget = 99;
                            args_not_found.hasPrimary = true;
                        }
                        showMultiuseDialog(args_not_found);

                        AppUtils.sendTrackingEvent(getString(2131755141), getString(2131755142), getString(2131755291));

                    } else {
                        this.showRetryDialog();
                    }

                    // reset start mode
                    startPointType = null;

                    break;

                // Any other code, including server reasons passed through from signAndSend, shows
                // the retry dialog.
                default:
                    this.showRetryDialog();
            }

        }

        // Runs after every branch, including USER-ERR-2 where the activity has already started
        // finishing. Trace: an HTTP failure gives onError(false, "net", "app_error_notify_to_be"),
        // which shows the network error and then signals "net" if jti and clusterID are known.
        sendErrorSignal(resultCode, errorType);

    }

    /**
     * Callback dal fragment di autenticazione
     */
    @Override
    public void onPinSubmit(String pinCode, boolean fingerprintAuthorized) {

        // An empty PIN is reported as pin_empty and nothing is stored.
        if (pinCode == null || "".equals(pinCode)) {
            showProgress(false);
            inProgress = false;
            onError(false, "pin_empty", "app_error_notify_to_be");
        } else {
            this.fingerprintAuthorized = fingerprintAuthorized;
            this.pinCode = pinCode;

            // A level-4 transaction needs a second step: AuthorizeLOA4Fragment collects the extra
            // PIN and calls onPinAccepted, which signs. Other transactions are signed at once
            // without an extra PIN.
            if (loa4Transaction) {

                Fragment f = new AuthorizeLOA4Fragment();

                Bundle bundle = new Bundle();

                bundle.putSerializable("TRANSACTION_ITEM_KEY", challenge);
                bundle.putString("PINCODE_FOR_ENROLL_FINGERPRINT", null);

                f.setArguments(bundle);

                try {
                    FragmentManager fm = getSupportFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();

                    // set animations
                    ft.setCustomAnimations(2130771987, 2130771988, 2130771986, 2130771989);

                    ft.add(R.id.container, f, null);

                    ft.commitAllowingStateLoss();

                } catch (Exception e) {
                    AppLog.logBuilder("").append(e.getLocalizedMessage()).toString();
                    finish();
                }

            } else {
                // vai a sign call
                signAndSend(null);
            }

        }
    }


    /**
     * Firma localmente il challenge e invia l'esito al BE
     */
    public final void signAndSend(String loa4Pin) {

        showProgress(true);
        inProgress = true;

        // Signing requires the same dialogShown precondition as verifyTransaction; without it the
        // result is sh_error.
        if (AppState.getInstance().dialogShown) {

            AuthMethod tool = AuthMethod.POSTEID;
            // The tool reported to the server follows how the PIN was obtained.
            if (fingerprintAuthorized) {
                tool = AuthMethod.FINGER;
            }
            // sign localmente
            try {
                SignRequest signRequest = new SignRequest();
                // The signed input combines three parts: the transaction challenge as data, randK
                // as the second part and the stored PIN as the first part.
                signRequest.data = challenge.getTransactionChallenge();
                signRequest.secondPart = challenge.getRandK();
                signRequest.firstPart = pinCode;

                ExtendedDeviceInfo sr = ScaLibrary.getInstance(getApplicationContext()).signData(signRequest);


                // Only code 0 with a non-null model counts as a successful local signature;
                // anything else is reported as sh_sign_error.
                if (sr.code == 0 && sr.model != null && !"".equals(sr)) {
                    // ritorno del sign, creo la nuova request

                    JSONObject verificationParams = new JSONObject();

                    // jti del challenge
                    verificationParams.put("jti", challenge.getJti());
                    verificationParams.put("signature", sr.model);
                    verificationParams.put("userpin", pinCode); // password in chiaro

                    verificationParams.put("authzTool", tool);

                    // inserisco signature
                    Map extraParams = new HashMap();
                    // The whole verification JSON is serialized to a string and sent as a single
                    // "signature" parameter.
                    extraParams.put("signature", verificationParams.toString());

                    // inserisco appRegisterId
                    String appRegisterId = ScaLibrary.getInstance(this.getApplicationContext()).loadUserData().deviceId;
                    extraParams.put("appRegisterID", "" + appRegisterId);
                    String string = "appRegisterID: " + appRegisterId;

                    // inserisco codici loa4
                    if (loa4Transaction && loa4Pin != null && !"".equals(loa4Pin)) {
                        // The LOA4 PIN is added only for level-4 transactions and only when it is
                        // non-empty.
                        extraParams.put("userloa4pin", "" + loa4Pin);
                    }


                    String payload = AppUtils.requestWithParams(getApplicationContext(), "login", extraParams);
                    // The payload built by requestWithParams is sent as a text/plain body.
                    RequestBody body = RequestBody.create(MediaType.parse("text/plain"), payload);

                    // clusterID del challenge se presente, altrimenti quello della transazione
                    String clusterID = transaction.getClusterID();
                    // Example: transaction cluster "A" and challenge cluster "B" give "B"; a null
                    // or empty challenge cluster keeps "A".
                    if (challenge.getClusterID() != null && !"".equals(challenge.getClusterID())) {
                        clusterID = challenge.getClusterID();
                    }

                    RetrofitFactory instance = RetrofitFactory.getInstance(this.getApplicationContext());
                    // The cluster id is set on the shared ServerConfig before the call is created.
                    ServerConfig.getInstance().setClusterId(clusterID);

                    // enqueue makes the call asynchronous, and Retrofit on Android delivers these
                    // callbacks on the main thread.
                    instance.createService("https://idp.example", IActionsLogin.class, GsonConverterFactory.create(), false)
                            .az(body).enqueue(new Callback<AzV4Res>() {
                        @Override
                        public void onFailure(Call<AzV4Res> call, Throwable t) {

                            AppLog.logBuilder("az response error : ").append(t.getLocalizedMessage()).toString();
                            AuthorizeActV4.this.showProgress(false);
                            inProgress = false;
                            // Any transport failure is mapped to "net", which shows the network
                            // error dialog.
                            AuthorizeActV4.this.onError(false, "net", "app_error_notify_to_be");
                        }

                        @Override
                        public void onResponse(Call<AzV4Res> call, Response<AzV4Res> response) {

                            AppLog.logBuilder("az response: ").append(response.body()).toString();

                            AuthorizeActV4.this.showProgress(false);
                            inProgress = false;

                            boolean result = false;
                            AzV4Res b = null;

                            // Only an HTTP 200 response body is read. Success further requires the
                            // body status to equal "v4_signed".
                            if (response.code() == 200 && !"".equals(response)) {

                                b = response.body();

                                // esito positivo solo con stato "v4_signed"
                                if (b != null && !"".equals(b) && b.getStatus() != null && b.getStatus().equals("v4_signed")) {
                                    result = true;
                                }

                            }

                            if (b != null) {
                                // The body's reason becomes the error code and its status the
                                // type. "v4_signed" leads to the authorized dialog; a reason such
                                // as "PIN-ERR-3" reaches the matching branch of handleErrorCode.
                                AuthorizeActV4.this.onError(result, b.getReason(), b.getStatus());
                            } else {
                                // With no body at all, for example on a non-200 code, the result
                                // is be_response_not_valid.
                                AuthorizeActV4.this.onError(result, "be_response_not_valid", "app_error_notify_to_be");
                            }

                        }
                    });

                } else {
                    onError(false, "sh_sign_error", "app_error_notify_to_be");
                }


            } catch (Exception e) {

                e.printStackTrace();

                // Exceptions thrown while building or sending the request, such as JSON errors,
                // are reported as be_request_not_valid.
                onError(false, "be_request_not_valid", "app_error_notify_to_be");
            }


        } else {
            onError(false, "sh_error", "app_error_notify_to_be");
        }
    }


    public void sendErrorSignal(String busyCode, String busyReason) {

        // Both values start empty; the challenge's values override the transaction's whenever they
        // are non-null.
        String jti = "", clusterID = "";

        if (transaction != null) {
            if (transaction.getJti() != null) {
                jti = transaction.getJti();
            }
            if (transaction.getClusterID() != null) {
                clusterID = transaction.getClusterID();
            }
        }

        if (challenge != null) {
            if (challenge.getJti() != null) {
                jti = challenge.getJti();
            }
            if (challenge.getClusterID() != null) {
                clusterID = challenge.getClusterID();
            }
        }

        // A signal is sent only for the app_error_notify_to_be type and only with a non-empty jti
        // and clusterID. Example: a transaction with jti "x" and a null clusterID, and no
        // challenge yet, sends nothing.
        if (busyReason != null && !"".equals(busyReason) && busyReason.equals("app_error_notify_to_be")
                && !"".equals(jti) && !"".equals(clusterID)) {
            String tempString = "sending error signal: " + busyCode + " for: " + jti;
            ErrorSignalV4Helper signalHelper = new ErrorSignalV4Helper(this.getApplicationContext());
            signalHelper.sendErrorSignal(busyCode, jti, clusterID);

        }

    }

    @Override
    public void onResults(final Map<TaskManager.ResultStatus, List<TaskResult>> resultMap) {

        try {
            // The handling is posted to the UI thread because it changes views, fragments and
            // dialogs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AuthorizeActV4.this.showProgress(false);
                    inProgress = false;

                    boolean fingerprint403 = false;

                    if (resultMap != null) {
                        resultMap.toString();
                    }

                    // app 403
                    List<TaskResult> warnList = resultMap.get(TaskManager.ResultStatus.WARN);
                    if (warnList != null) {
                        for (TaskResult res : warnList) {

                            // A WARN result from RegisterCheckTask with extra "403" marks that an
                            // update is required.
                            if (res.detail != null && res.detail.equals(RegisterCheckTask.TAG)) {
                                if (res.extra != null && "403".equals(res.extra)) {
                                    fingerprint403 = true;
                                }
                            }
                        }
                    }

                    // Any ERROR entry ends the flow with the start_setup dialog, unless the
                    // activity is already finishing.
                    if (resultMap.containsKey(TaskManager.ResultStatus.ERROR)) {

                        if (!AuthorizeActV4.this.isFinishing()) {
                            AuthorizeActV4.this.onError(false, "start_setup", "app_error");
                        }

                    } else {

                        String pendingAction = AppState.getInstance().pendingAction;
                        String pendingUrl = AppState.getInstance().pendingUrl;

                        // Order of precedence: a pending action, then a pending URL, then a forced
                        // update with a 403, and only then the challenge request. Each pending
                        // value is cleared after it is shown, so it appears once.
                        if (pendingAction != null && !"".equals(pendingAction)) {

                            AuthorizeActV4.this.showErrorDialog(pendingAction);
                            AppState.getInstance().pendingAction = null;

                        } else if (pendingUrl != null && !"".equals(pendingUrl)) {

                            AuthorizeActV4.this.showInfoDialog(pendingUrl);
                            AppState.getInstance().pendingUrl = null;

                        } else if (AppState.getInstance().forceUpdate && fingerprint403) {

                            // aggiornamento richiesto (403)
                            AuthorizeActV4.this.showErrorDialog(getResources().getString(2131755779));
                        } else {

                            AuthorizeActV4.this.verifyTransaction();
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppLog.logError(e, AppLog.logBuilder("ERROR on returning from setup "));
        }
    }


    /**
     * Dismissal codes are ignored here; only button targets routed to handleAction take effect.
     */
    @Override
    public void onDismissed(int resultCode) {}

    @Override
    public void onCheckChanged2(int returnVal, boolean checked) { /* no use in this case */ }


    public void showMultiuseDialog(MultiUseArgs args) {

        try {
            Fragment f = new MultiUseFragment();

            Bundle b = new Bundle();
            // The dialog reads its configuration from this serialized argument.
            b.putSerializable("MULTIUSE_ULTIMATE_EXTRA", args);

            f.setArguments(b);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.container, f, null);

            // Allowing state loss lets dialogs appear from network callbacks. Any failure is only
            // logged, so the dialog may not appear.
            ft.commitAllowingStateLoss();
        } catch (Throwable t) {
            AppLog.logBuilder("").append(t.getLocalizedMessage()).toString();
        }
    }

    public void handleAction(int action) {

        // Code 2 opens the dialer with a number taken from a string resource.
        if (action == 2) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(AppLog.logBuilder("tel:").append(getResources().getString(2131755455)).toString()));
            startActivity(intent);

        } else if (action == 99) {

            // se la dialog è visibile e sdk>=23, si propone l'attivazione del fingerprint
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && FingerprintHelper.shouldShowEnrollPrompt(this) && fingerprintEnabled && dialogVisible) {

                // Enrollment is offered with the stored pinCode, only after a result dialog set
                // dialogVisible and the helper asks for the prompt; otherwise the screen exits.
                FingerprintAuthFragment f = new FingerprintAuthFragment();

                Bundle b = new Bundle();
                b.putString("PINCODE_FOR_ENROLL_FINGERPRINT", pinCode);

                f.setArguments(b);

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.container, f, null);
                ft.commit();

            } else {
                exitOrLogout();
            }

        } else if (action == 100) {
            // Target 100 exits without an enrollment offer.
            exitOrLogout();

        } else if (action == 110) {

            // clean su shared
            SharedCookieJar.getInstance().clearCookies();

            AppState.getInstance().trackingData = null;

            startActivity(new Intent(AuthorizeActV4.this, DeactivateSH3ByOTPAct.class));
            AuthorizeActV4.this.finish();
        }
    }


    /**
     * Mostra un dialog di errore generico di comunicazione
     */
    public void showGenericError(Activity activity) {

        // The only button on this dialog leaves through exitOrLogout. Errors while building the
        // dialog are caught, so the screen may stay without feedback.
        dialogVisible = false;

        if (activity != null) {
            try {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

                alertDialog.setMessage("Errore generico di comunicazione");

                alertDialog.setNegativeButton(2131755328, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        exitOrLogout();
                    }
                });

                alertDialog.setTitle(R.string.app_name);

                alertDialog.create().show();

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
