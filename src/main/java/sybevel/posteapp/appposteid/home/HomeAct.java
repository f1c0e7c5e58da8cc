/*
 * Home screen activity that hosts HomeFragment and runs the denial of a pending authorization.
 * onTransactionUpdated starts that flow. Underage transactions go straight to DenyPresenter.deny2.
 * Other transactions first get a challenge from ChallengeRequester and then send a deny through
 * DenyRequester. The listener callbacks shown here all forward to onDenyResult2, which updates the
 * menu count, shows a success or error dialog, sends an error signal on failure and then calls
 * clearPendingChallenge. The transaction, challenge and challengeFailed fields carry state between
 * these callbacks, and the first two are kept across recreation through the instance-state bundle.
 * The activity also starts barcode scanning and turns a scanned code into a new authorization, and
 * it offers an app rating through the in-app review flow or a dialog.
 */
package sybevel.posteapp.appposteid.home;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.google.zxing.BarcodeFormat;

import common.util.text.log.AppLog;

import app.auth.fragment.AuthMode;
import app.auth.fragment.ChallengeRequester;
import app.auth.fragment.DenyRequester;
import app.underage.ui.ChallengePresenter;
import app.underage.ui.DenyPresenter;
import app.support.AppState;
import app.support.AppUtils;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.rating.NoOpDialogClickListener;
import app.rating.RateNowClickListener;
import app.rating.RateAppHelper;
import app.rating.RemindLaterClickListener;
import app.home.support.ReviewInfoListener;
import app.model.StringPair;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.MenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.authorize.AuthorizeActV4;
import sybevel.posteapp.appposteid.authorize.ErrorSignalV4Helper;
import sybevel.posteapp.appposteid.authorize.underageauth.AuthorizeUnderAgeAct;
import sybevel.posteapp.appposteid.authorize.underageauth.ErrorSignalUAV5Helper;
import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.multiuse.MultiuseAct;
import sybevel.posteapp.appposteid.scan.PosteIDCaptureAct;

public class HomeAct extends MenuAct implements HomeFragment.OnHomeFragmentInteractionListener, DenyRequester.DenyListener, ChallengeRequester.ChallengeListener, ChallengePresenter.ChallengeListener, DenyPresenter.DenyListener {

    public static final String TAG = HomeAct.class.getSimpleName();

    /**
     * Decides in clearPendingChallenge whether the current challenge is kept in AppState. It is
     * set true after a successful deny and after failures whose type is not "app_error", set false
     * for "app_error", and reset after every clear.
     */
    public boolean challengeFailed = false;

    public Transaction transaction = null;
    /**
     * onChallengeReceived(ChallengeUAgeRes) also stores into this field, so ChallengeUAgeRes must
     * be assignable to ChallengeV4Res. sendUnderageErrorSignal tells the two apart with
     * instanceof.
     */
    public ChallengeV4Res challenge = null;

    /**
     * Static entry point that only forwards to the given activity's startReviewFlow.
     */
    public static void launchReviewFlow(HomeAct act, ReviewInfo reviewInfo, ReviewManager manager, RateAppHelper rateAppHelper) {
        act.startReviewFlow(reviewInfo, manager, rateAppHelper);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            HomeFragment authListFragment = new HomeFragment();
            // The activity's intent extras become the fragment's arguments unchanged.
            authListFragment.setArguments(getIntent().getExtras());

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            final String fragmentTag = HomeFragment.TAG;
            fragmentTransaction.add(R.id.container, authListFragment, fragmentTag);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The keys must match those written in onSaveInstanceState. If nothing was saved, both
        // fields come back as null.
        transaction = ((Transaction) savedInstanceState.get("CURRENT_TRANSACTION_KEY"));
        challenge = ((ChallengeV4Res) savedInstanceState.getSerializable("CURRENT_CHALLENGE_KEY"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any exception from the toolbar or menu setup is only printed, so onResume still
        // completes.
        try {
            getToolbar().setTitle(getResources().getString(R.string.app_name),
                            ContextCompat.getColor(this, 2131099680),
                            "fonts/Texta-Bold.otf");
            HomeAct appCompatActivity = this;
            // Stores in AppState.sessionCount the index that the nav menu builder returns for one
            // menu title.
            AppState.getInstance().sessionCount = getNavMenuBuilder().indexOfTitle(getString(2131755654));
            getToolbar().setTitleContentDescription(getResources().getString(2131755434).concat(getResources().getString(2131755436)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("CURRENT_TRANSACTION_KEY", transaction);
        outState.putSerializable("CURRENT_CHALLENGE_KEY", challenge);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order: an open drawer is closed first, then a visible
        // DualButtonFragment is removed, and only otherwise is the logout dialog shown.
        DrawerLayout drawer = findViewById(2131296457);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(DualButtonFragment.className);
            if (fragment != null && fragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                // fragment close transition
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                transaction.commit();
            } else {
                showLogoutDialog();
            }
        }
    }

    public void openSettings() {
        AppUtils.openSettings(this);
    }

    public void openMultiuse(DialogOptions dialogOtions) {
        Intent intent = new Intent();
        intent.setClass(this, MultiuseAct.class);
        intent.putExtra("MULTI_EXTRA", dialogOtions);
        startActivity(intent);

    }

    /**
     * Acts only when the home fragment is present and visible. It then refetches the transaction
     * list starting from 0.
     */
    public static void resetHomeFragment(HomeAct mpa) {
        Fragment fragment = mpa.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        if (fragment != null && fragment.isVisible()) {
            HomeFragment hf = (HomeFragment) fragment;
            ((BaseAct) hf.getActivity()).getToolbar().setBackgroundColor(2131099734);
            hf.fetchTransactions(0);
        }
    }

    /**
     * These values are passed unchanged to MultiuseAct under MULTI_EXTRA through openMultiuse.
     */
    public void showSuccessDialog() {
        DialogOptions dialogOptionsClean = new DialogOptions();
        dialogOptionsClean.background = 2131099677;
        dialogOptionsClean.image = 2131231004;
        dialogOptionsClean.title = 2131755709;
        dialogOptionsClean.subtitle = -1;
        dialogOptionsClean.primaryButtonStyle = 5;
        dialogOptionsClean.primaryButtonText = 2131755328;
        dialogOptionsClean.primaryButtonAction = 0;
        openMultiuse(dialogOptionsClean);
    }

    public void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The single neutral button reloads the home list through resetHomeFragment.
        builder.setMessage(2131755691).setNeutralButton(2131755328, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                resetHomeFragment(HomeAct.this);
            }
        });
        builder.setTitle(2131756058);
        AlertDialog alert = builder.create();
        alert.show();

    }

    public final void showScanFailedDialog() {
        // A tracking event is sent before the scan-failed screen opens. Unlike the success screen,
        // this one uses a subtitle and primaryButtonAction 1.
        AppUtils.sendTrackingEvent(getString(2131755141), getString(2131755142), getString(2131755291));
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.background = 2131099677;
        dialogOptions.image = 2131230880;
        dialogOptions.title = 2131755802;
        dialogOptions.subtitle = 2131755744;
        dialogOptions.primaryButtonStyle = 5;
        dialogOptions.primaryButtonText = 2131755392;
        dialogOptions.primaryButtonAction = 1;
        openMultiuse(dialogOptions);
    }

    @Override
    public void onSessionExpired2() {
        onSessionExpired();
    }

    /**
     * Main exit of every deny and challenge flow. It first hides the progress shown in
     * onTransactionUpdated. On success the nav menu count for code 1 goes down by one only while
     * it is positive: 3 becomes 2, and 0 stays 0. clearPendingChallenge runs after handleFailure
     * on purpose, because sendErrorSignal still reads transaction and challenge, which the clear
     * then resets.
     */
    @Override
    public void onDenyResult2(boolean result, String errorCode, String errorType) {
        showProgress(false);
        if (result) {
            int count = AppState.getInstance().navMenuBuilder.getItemCode(1);
            if (count > 0) {
                AppState.getInstance().navMenuBuilder.setItemCode(1, count - 1);
                refreshMenu();
            }
            // Marking the flow as failed here makes clearPendingChallenge keep the current
            // challenge in AppState after a successful deny.
            challengeFailed = true;
            showSuccessDialog();
        } else {
            handleFailure(errorCode, errorType);
        }
        clearPendingChallenge();
        String log = "deny result: " + result + " " + errorCode;
    }


    /**
     * A null or empty errorType shows the error dialog and leaves challengeFailed as it is.
     * Otherwise "app_error" clears the flag and any other type sets it. For codes, a null or empty
     * one and any code other than "net" show the error dialog, while "net" shows the
     * communication-error dialog. For example, ("net", "be_error") sets the flag, shows the
     * communication dialog and sends the signal "net".
     */
    public void handleFailure(String errorCode, String errorType) {
        if (errorType == null || "".equals(errorType)) {
            showErrorDialog();
        } else {
            if ("app_error".equals(errorType)) {
                challengeFailed = false;
            } else {
                challengeFailed = true;
            }
            if (errorCode == null || "".equals(errorCode)) {
                showErrorDialog();
            } else {
                switch (errorCode) {
                    case "net":
                        AppUtils.showCommunicationErrorDialog(this);
                        break;
                    default:
                        showErrorDialog();
                        break;
                }
            }
        }
        // Reached on every branch; sendErrorSignal does nothing when no transaction is pending.
        sendErrorSignal(errorCode);
    }


    @Override
    public void onTransactionUpdated(final Transaction transaction) {
        // Progress stays visible until onChallengeReceived or onDenyResult2 hides it.
        showProgress(true);
        this.transaction = transaction;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(12369);
        if (transaction != null) {
            // fromValue may return null, and both null and any mode other than UNDERAGE take the
            // challenge path.
            app.authmodel.AuthMode mode = app.authmodel.AuthMode.fromValue(transaction.getType());
            if (mode != null && mode == app.authmodel.AuthMode.UNDERAGE){
                new DenyPresenter(this, this).deny2(transaction);
            }
            else {
                new ChallengeRequester(this, this).requestChallenge(transaction);
            }
        } else {
            // Trace for a null transaction: its type is not "app_error", so challengeFailed
            // becomes true. "payload_not_valid" is not "net", so the error dialog is shown. No
            // signal is sent because the transaction field was just set to null.
            onDenyResult2(false, "payload_not_valid", "app_error_notify_to_be");
        }
    }

    @Override
    public void onChallengeFailed(boolean result, String errorCode, String errorType) {
        onDenyResult2(result, errorCode, errorType);
    }


    @Override
    public void onDenyResult(boolean result, String errorCode, String errorType) {
        onDenyResult2(result, errorCode, errorType);
    }

    @Override
    public void onChallengeError(boolean result, String errorCode, String errorType) {
        onDenyResult2(result, errorCode, errorType);
    }


    @Override
    public void onScanRequired() {
        // The default display's pixel size is passed as the scan width and height.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Intent intent = new Intent(this, PosteIDCaptureAct.class);
        // SCAN_MODE is a comma-joined list of 17 BarcodeFormat names, each written through enum
        // toString.
        intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", BarcodeFormat.CODABAR + "," + BarcodeFormat.CODE_128 + "," + BarcodeFormat.CODE_39 + "," + BarcodeFormat.CODE_93 + "," + BarcodeFormat.DATA_MATRIX + "," +
                BarcodeFormat.EAN_13 + "," + BarcodeFormat.EAN_8 + "," + BarcodeFormat.ITF + "," + BarcodeFormat.MAXICODE + "," + BarcodeFormat.PDF_417 + "," + BarcodeFormat.QR_CODE +
                "," + BarcodeFormat.RSS_14 + "," + BarcodeFormat.RSS_EXPANDED + "," + BarcodeFormat.UPC_A + "," + BarcodeFormat.UPC_E + "," + BarcodeFormat.UPC_EAN_EXTENSION + "," + BarcodeFormat.AZTEC);
        intent.putExtra("SCAN_WIDTH", metrics.widthPixels);
        intent.putExtra("SCAN_HEIGHT", metrics.heightPixels);
        intent.putExtra("PROMPT_MESSAGE", "");
        // Request code 9001 must match the check in onActivityResult.
        startActivityForResult(intent, 9001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. RESULT_OK with no data does nothing, and any other
        // result code, including a cancelled scan, shows the generic error dialog.
        if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    try {
                        String contents = data.getStringExtra("SCAN_RESULT");
                        String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                        String contetnsLog = "contents = " + contents;
                        String formatLog = "\nformat : " + format;
                        // From the parsed pair, second becomes the jti and first the cluster ID. A
                        // null pair, or a missing or empty second, counts as a failed scan, and so
                        // does any exception while parsing.
                        StringPair infoPair = AppUtils.parseQrCode(contents);

                        if (infoPair == null || infoPair.second == null || "".equals(infoPair.second)) {
                            showScanFailedDialog();
                        } else {
                            Transaction transaction1 = new Transaction();
                            transaction1.setJti(infoPair.second);
                            transaction1.setClusterID(infoPair.first);
                            startAuthorization(transaction1, AuthMode.QRCODE);
                        }
                    } catch (Exception e) {
                        showScanFailedDialog();
                    }
                }
            } else {
                AppUtils.showGenericErrorDialog(this);
            }
        }
    }

    /**
     * The bean and mode reach AuthorizeActV4 as extras, and this activity finishes right after
     * starting it.
     */
    public void startAuthorization(Transaction bean, AuthMode mode) {
        Intent intent = new Intent();
        intent.setClass(this, AuthorizeActV4.class);
        intent.putExtra("pushBean", bean);
        intent.putExtra("AUTH_STARTPOINT_TYPE_KEY", mode);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * The current challenge is kept in AppState.challengeResponse only while challengeFailed is
     * set; otherwise that slot is cleared. Resetting transaction and the flag afterwards lets the
     * next flow start empty.
     */
    public final void clearPendingChallenge() {
        if (challengeFailed) {
            AppState.getInstance().challengeResponse = challenge;
        } else {
            AppState.getInstance().challengeResponse = null;
        }
        transaction = null;
        challengeFailed = false;
    }

    /**
     * A non-null challenge is stored and then used for the deny request. A null challenge fails
     * with type "app_error", which clears challengeFailed, so clearPendingChallenge empties
     * AppState.challengeResponse.
     */
    @Override
    public void onChallengeReceived(ChallengeV4Res challenge) {
        showProgress(false);
        if (challenge != null) {
            this.challenge = challenge;
            new DenyRequester(this, this).sendDenyRequest(this.challenge);
        } else {
            onDenyResult2(false, "be_response", "app_error");
        }
    }

    @Override
    public void onChallengeReceived(ChallengeUAgeRes challengeUAge) {
        showProgress(false);
        if (challengeUAge != null) {
            this.challenge = challengeUAge;
            new DenyPresenter(this, this).deny2(transaction);
        } else {
            onDenyResult2(false, "be_response", "app_error");
        }
    }

    @Override
    public void onTransactionDetails(Transaction transcation) {
        Intent intent = new Intent();
        if (transcation != null) {
            app.authmodel.AuthMode mode = app.authmodel.AuthMode.fromValue(transcation.getType());
            if (mode != null && mode == app.authmodel.AuthMode.UNDERAGE){
                intent.setClass(this, AuthorizeUnderAgeAct.class);
            }
            else {
                intent.setClass(this, AuthorizeActV4.class);
            }
            intent.putExtra("pushBean", transcation);
            this.startActivity(intent);
        } else {
            AppUtils.showGenericErrorDialog(this);
        }
    }

    /**
     * Picks the underage or V4 signal from the pending transaction's type; nothing is sent without
     * a pending transaction.
     */
    public void sendErrorSignal(String beStatus) {
        if (transaction != null) {
            app.authmodel.AuthMode mode = app.authmodel.AuthMode.fromValue(transaction.getType());
            if (mode != null && mode == app.authmodel.AuthMode.UNDERAGE) {
                sendUnderageErrorSignal(beStatus);
            }
            else {
                sendV4ErrorSignal(beStatus);
            }
        }
    }

    public void sendV4ErrorSignal(String beStatus) {
        // Values from the challenge override those from the transaction, and empty cluster IDs are
        // skipped. For example, transaction jti "a" with cluster "" and challenge jti null with
        // cluster "c" sends jti "a" and cluster "c". No signal goes out unless some jti was found.
        String sjti = "";
        String sclusterID = "";
        if (transaction != null) {
            if (transaction.getJti() != null) {
                sjti = transaction.getJti();
            }
            if (transaction.getClusterID() != null && !"".equals(transaction.getClusterID())) {
                sclusterID = transaction.getClusterID();
            }
        }
        if (this.challenge != null) {
            if (this.challenge.getJti() != null) {
                sjti = this.challenge.getJti();
            }
            if (this.challenge.getClusterID() != null && !"".equals(this.challenge.getClusterID())) {
                sclusterID = this.challenge.getClusterID();
            }
        }
        if (!"".equals(sjti)) {
            String logMsg = "sending error signal: " + beStatus + " for: " + sjti;
            ErrorSignalV4Helper helper = new ErrorSignalV4Helper(getApplicationContext());
            helper.sendErrorSignal(beStatus, sjti, sclusterID);
        }
    }

    public void sendUnderageErrorSignal(String beStatus) {
        // A signal is sent only when the stored challenge is a ChallengeUAgeRes and a rid is
        // found. The challenge's rid overrides the transaction's jti.
        String rid = "";
        String sclusterID = "";
        if (transaction != null) {
            if (transaction.getJti() != null) {
                rid = transaction.getJti();
            }
            if (transaction.getClusterID() != null && !"".equals(transaction.getClusterID())) {
                sclusterID = transaction.getClusterID();
            }
        }
        if (this.challenge instanceof ChallengeUAgeRes) {
            ChallengeUAgeRes challengeUAge = (ChallengeUAgeRes) this.challenge;
            if (challengeUAge != null) {
                if (challengeUAge.getRid() != null) {
                    rid = challengeUAge.getRid();
                }
                if (challengeUAge.getClusterID() != null && !"".equals(challengeUAge.getClusterID())) {
                    sclusterID = challengeUAge.getClusterID();
                }
            }
            if (!"".equals(rid)) {
                String logMsg = "sending error signal: " + beStatus + " for: " + rid;
                ErrorSignalUAV5Helper helper = new ErrorSignalUAV5Helper(getApplicationContext());
                helper.sendErrorSignal(rid, beStatus, sclusterID, transaction, transaction.getTransactionChallenge(), challengeUAge);
            }
        }
    }


    @Override
    public void onReloadRequested() {
        try {
            // Below Lollipop the rate dialog is shown directly; otherwise an in-app review flow is
            // requested and its result goes to ReviewInfoListener. Any exception is only logged,
            // and no prompt appears.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.LOLLIPOP) {
                showRateDialog();
            } else {
                RateAppHelper rateAppHelper = new RateAppHelper(this);
                ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
                Task<ReviewInfo> task = manager.requestReviewFlow();
                // Add the listener on Task object
                task.addOnCompleteListener(new ReviewInfoListener(this, rateAppHelper, manager));
            }
        } catch (Exception e) {
            AppLog.logError(e, AppLog.message("NOT SHOWING RATE DUE AN ERROR : "));
        }
    }

    /**
     * Shows the rate dialog
     */
    public void showRateDialog() {
        RateAppHelper rateAppHelper = new RateAppHelper(this);
        // Shown only while the session is active, the helper allows it and the activity is not
        // finishing. The session flag is then cleared even if showing threw, so the prompt is
        // tried at most once per active session.
        if (AppState.getInstance().isSessionActive() && rateAppHelper.shouldShowRating(getApplicationContext())) {
            if (!isFinishing()) {
                try {
                    AlertDialog.Builder b = new AlertDialog.Builder(rateAppHelper.activity);
                    b.setMessage(2131755985)
                            .setPositiveButton(2131755987, new RemindLaterClickListener(rateAppHelper))
                            .setNegativeButton(2131755984, new RateNowClickListener(rateAppHelper))
                            .setNeutralButton(2131755986, new NoOpDialogClickListener(rateAppHelper));
                    b.setTitle(2131755667);
                    b.create().show();
                } catch (Exception e) {
                    AppLog.logError(e, AppLog.message("SHOW RATE ERROR : "));
                }
                AppState.getInstance().setSessionActive(false);
            }
        }
    }

    public final void startReviewFlow(ReviewInfo reviewInfo, ReviewManager manager, RateAppHelper rateAppHelper) {
        // The rating is marked as shown right after launching, without waiting for the flow to
        // finish. The completion listener does nothing with the result.
        Task<Void> task = manager.launchReviewFlow(this, reviewInfo);
        rateAppHelper.markRatingShown();
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> voidTask) {
                String tag = HomeAct.TAG;
            }
        });

    }
}
