/*
 * Runs the login screen: depending on the intent's extras and AppState.dialogShown, it places a
 * login, PIN, TOTP or commercial fragment in R.id.container, then receives those fragments'
 * callbacks to switch between them or leave for another activity. Overlays report integer codes
 * through onPrimaryChoice, onDismissed, onButtonClicked and onButtonClick, and most of these end
 * in onActionSelected, where the code picks the next step. The intent's extras are the state
 * shared across steps: most new fragments get them as arguments, and the unlock and deactivate
 * paths add a flag to them. A scan started with request code 9001 returns through onActivityResult
 * and, once parsed, opens AuthorizeActV4 and finishes this activity.
 */
package sybevel.posteapp.appposteid.loginout;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;

import app.auth.fragment.AuthMode;
import app.commercial.CommercialFragment;
import app.commercial.LoginFragmentTags;
import app.commercial.TotpFragment;
import app.model.StringPair;
import app.network.SharedCookieJar;
import app.support.AppState;
import app.support.AppUtils;
import app.support.NotificationStatusChecker;
import app.ui.dialog.CheckableDialogFragment;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MultiUseArgs;
import app.ui.dialog.MultiUseFragment;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.authorize.AuthorizeActV4;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginposteidcode.LoginPosteIdCodeFragment;
import sybevel.posteapp.appposteid.loginposteidcode.LoginPosteIdCodeMarshmallowFragment;
import sybevel.posteapp.appposteid.models.appregistry.appconfig.ResetPasswordNoSMS;
import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;
import sybevel.posteapp.appposteid.multiuse.MultiuseAct;
import sybevel.posteapp.appposteid.passwordchange.ChangePasswdAct;
import sybevel.posteapp.appposteid.scan.PosteIDCaptureAct;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;

import retrofit2.Call;

public class LoginAct extends NoMenuAct implements LoginPosteIdCodeFragment.FragmentListener, BaseLoginFragment.LoginCallback, DualButtonFragment.ButtonListener, DualButtonFragment.DismissListener, MultiUseFragment.MultiUseListener, CommercialFragment.CommercialInteractionListener, CheckableDialogFragment.ActionListener {
    public static final String TAG = LoginAct.class.getSimpleName();

    /**
     * Set from outside this class; here it is only read in onPause, which cancels the request if
     * it is still running.
     */
    public Call pendingCall;

    /**
     * Shows the generic overlay with one primary button. The dismiss code 30 is the value that
     * onDismissed and onButtonClicked turn into onLoginRequired.
     */
    public  void showInfoMessage() {
        // skip when the overlay is already visible
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DualButtonFragment.className);

        // A fragment that exists under this tag but is hidden does not block a new overlay; only a
        // visible one does.
        if (fragment != null && fragment.isVisible()) {
            return;
        }

        MultiUseArgs args = new MultiUseArgs();
        args.backgroundRes = 2131099677;
        args.imageRes = 2131230880;
        args.titleRes = 2131755280;
        args.subtitleRes = 2131755452;
        args.primaryStyle = 5;
        args.primaryText = 2131755392;
        args.dismissCode = 30;

        args.hasToolbar = true;

        showMultiuseFragment(args);
    }

    /**
     * Present fragment for user login
     */
    @Override
    public void onLoginRequired() {
        // An existing login fragment is reused by tag so that repeated calls don't stack copies. A
        // new one gets the intent extras, which may be null.
        Fragment loginFragment = getSupportFragmentManager().findFragmentByTag(LoginFragmentTags.baseClassName);

        if (loginFragment == null) {
            loginFragment = new LoginFragmentTags();

            loginFragment.setArguments(getIntent().getExtras());
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // If the fragment is already added, the transaction commits with no operations, so the
        // call changes nothing on screen.
        if (!loginFragment.isAdded()) {
            transaction.add(R.id.container, loginFragment, LoginFragmentTags.baseClassName);
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.commit();
    }

    /**
     * Unlike onLoginRequired, this always creates a new login fragment and doesn't look for one
     * already in place.
     */
    public final void showUnlockFragment() {
        Fragment loginFragment = new LoginFragmentTags();

        Bundle b = getIntent().getExtras();

        // getExtras returns null when the intent has no extras. A fresh Bundle keeps the
        // putBoolean below from failing.
        if (b == null) {
            b = new Bundle();
        }

        b.putBoolean("USER_NEED_TO_UNLOCK", true);

        loginFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, loginFragment, LoginFragmentTags.baseClassName);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.commit();
    }

    /**
     * Opens the PIN screen only when AppState.dialogShown is set, and falls back to the login
     * fragment otherwise. API level M and above get the Marshmallow variant.
     */
    @Override
    public void onFragmentAction() {
        if (AppState.getInstance().dialogShown) {
            Fragment pinFragment;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pinFragment = new LoginPosteIdCodeMarshmallowFragment();
            } else {
                pinFragment = new LoginPosteIdCodeFragment();
            }

            pinFragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // Added without a tag, so the fragment can't be looked up later. Each call puts
            // another one on top of what is already in the container.
            transaction.add(R.id.container, pinFragment, null);

            // commitAllowingStateLoss lets the callback run even after the activity state has been
            // saved. The cost is that this transaction may be lost if the activity is restored.
            transaction.commitAllowingStateLoss();
        } else {
            onLoginRequired();
        }
    }

    /**
     * Finishing after starting HomeAct keeps Back on the home screen from returning to login.
     */
    @Override
    public void onChallengeCompleted() {
        // start home activity
        Intent home = new Intent(this, HomeAct.class);

        startActivity(home);

        finish();
    }

    @Override
    public void onPinRetry() {
        // show pin login again
        Fragment pinFragment;

        // Always uses the pre-Marshmallow PIN fragment, whatever the API level, unlike
        // onFragmentAction. It commits with commit(), which throws if state has already been
        // saved.
        pinFragment = new LoginPosteIdCodeFragment();

        pinFragment.setArguments(getIntent().getExtras());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.container, pinFragment, null);

        transaction.commit();
    }

    /**
     * Uses the same dialogShown gate as onFragmentAction, but shows the TOTP fragment.
     */
    @Override
    public void onFallbackRequested() {
        if (AppState.getInstance().dialogShown) {
            Fragment fragment = new TotpFragment();

            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            transaction.add(R.id.container, fragment, null);

            transaction.commitAllowingStateLoss();
        } else {
            onLoginRequired();
        }
    }

    @Override
    public void onSessionReset() {
        // Cookies and the stored username are both cleared before onLoginRequired, so the login
        // screen starts without the previous session.
        SharedCookieJar.getInstance().clearCookies();

        // clear username POSTEID from shared_prefs
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);

        // commit() writes synchronously and returns once the change is stored, unlike apply().
        prefs.edit().remove("username_posteid").commit();

        onLoginRequired();
    }

    /**
     * A result of -1 is treated as 30. For example, -1 leads to onActionSelected(30), which adds a
     * CommercialFragment.
     */
    public void onPrimaryChoice(int resultCode) {
        if (resultCode == -1) {
            onActionSelected(30);
        } else {
            onActionSelected(resultCode);
        }
    }

    /**
     * Maps an action code to a screen change. Codes not listed here do nothing. Code 30 here means
     * the commercial screen, while onButtonClicked treats 30 as the login screen.
     */
    public void onActionSelected(int actionCode) {
        switch (actionCode) {
            case 10:
                showUnlockFragment();
                break;

            case 20:
                // call number
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getResources().getString(2131755455)));

                startActivity(intent);

                break;

            case 30:
                Fragment fragment = new CommercialFragment();

                fragment.setArguments(getIntent().getExtras());

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // The fragment is added, not replaced, so earlier fragments stay in the container
                // beneath it.
                transaction.add(R.id.container, fragment, CommercialFragment.TAG);
                transaction.commit();

                break;

            case  123:
                hideOverlay();
                break;

            case 33: {
                // open deactivation by Otp
                Intent intent2 = new Intent (this, DeactivateSH3ByOTPAct.class);

                startActivity(intent2);

                finish();

                break;
            }

            case 999:
                try {
                    // When the package isn't installed, getLaunchIntentForPackage returns null and
                    // startActivity then throws. The catch of Throwable turns that, or a missing
                    // activity, into opening the store listing.
                    Intent i = getPackageManager().
                            getLaunchIntentForPackage("com.sybevel.spim");

                    startActivity(i);
                } catch (Throwable t) {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sybevel.spim"));

                    startActivity(intent1);
                }

                // Runs after either branch, so the overlay goes away whether the app or the store
                // page was opened.
                hideOverlay();
                break;
        }


    }

    @Override
    public void onQrCodeClicked() {
        // Screen metrics are read so that the full display width and height can be passed to the
        // capture activity as the scan area.
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final Intent intent = new Intent(this, PosteIDCaptureAct.class);

        // BarcodeFormat enum values turn into their names when concatenated, giving a
        // comma-separated list such as "CODABAR,CODE_128,...,AZTEC".
        intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", BarcodeFormat.CODABAR + "," +
                BarcodeFormat.CODE_128 + "," +
                BarcodeFormat.CODE_39 + "," +
                BarcodeFormat.CODE_93 + "," +
                BarcodeFormat.DATA_MATRIX + "," +
                BarcodeFormat.EAN_13 + "," +
                BarcodeFormat.EAN_8 + "," +
                BarcodeFormat.ITF + "," +
                BarcodeFormat.MAXICODE + "," +
                BarcodeFormat.PDF_417 + "," +
                BarcodeFormat.QR_CODE + "," +
                BarcodeFormat.RSS_14 + "," +
                BarcodeFormat.RSS_EXPANDED + "," +
                BarcodeFormat.UPC_A + "," +
                BarcodeFormat.UPC_E + "," +
                BarcodeFormat.UPC_EAN_EXTENSION + "," +
                BarcodeFormat.AZTEC
        );


        intent.putExtra("SCAN_WIDTH", metrics.widthPixels);
        intent.putExtra("SCAN_HEIGHT", metrics.heightPixels);
        intent.putExtra("PROMPT_MESSAGE", "");

        // Request code 9001 is the one onActivityResult matches to read the result.
        startActivityForResult(intent, 9001);
    }

    /**
     * Like onPrimaryChoice, this maps -1 to 30, but it goes to onButtonClicked. So -1 leads to
     * onLoginRequired, and 40 dials the reset-password number.
     */
    @Override
    public void onDismissed(int dismissCode) {
        if (dismissCode == -1) {
            onButtonClicked(30);
        } else {
            onButtonClicked(dismissCode);
        }
    }

    /**
     * Handles only codes 40 and 30. Any other code, such as 33, is ignored here.
     */
    @Override
    public void onButtonClicked(int buttonCode) {
        switch (buttonCode) {
            case 40:
                // trigger call to phone number
                Intent intent2 = new Intent(Intent.ACTION_DIAL);

                // Stays empty when AppState has no resetPasswordInfo. The URI is then just "tel:"
                // and the dialer opens with no number.
                String packet = "";

                if (AppState.getInstance().resetPasswordInfo != null) {
                    packet = "" + AppState.getInstance().resetPasswordInfo.getPhoneNumber();
                }

                String uri = "tel:" + packet;

                intent2.setData(Uri.parse(uri));
                startActivity(intent2);

                break;

            case 30:
                onLoginRequired();
                break;
        }
    }

    /**
     * Same overlay as showInfoMessage, but the subtitle is the given text and a secondary button
     * is added. Its target 40 is the code onButtonClicked handles by dialing the number from
     * resetPasswordInfo.
     */
    public void showPhoneMessage(String message) {
        // skip when the overlay is already visible
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(DualButtonFragment.className);

        if (fragment != null) {
            boolean isVisible = fragment.isVisible();

            if (isVisible) {
                return;
            }
        }

        MultiUseArgs args = new MultiUseArgs();
        args.backgroundRes = 2131099677;
        args.imageRes = 2131230880;
        args.titleRes = 2131755280;
        args.subtitleString = message;
        args.secondaryStyle = 3;
        args.secondaryText = 2131755323;
        args.secondaryDescRes = 2131755324;
        args.secondaryTarget = 40;
        args.hasSecondary = true;

        args.primaryText = 2131755392;
        args.dismissCode = 30;

        args.hasToolbar = true;
        args.primaryStyle = 5;

        showMultiuseFragment(args);
    }

    /**
     * Checks the three conditions in a fixed order (fully blocked, notifications disabled,
     * background restricted) and shows a dialog for the first that holds. If none holds, nothing
     * is shown. The dialogs differ only in subtitle. Buttons 123 and 124 return through
     * onButtonClick, and option 777 returns through onCheckChanged.
     */
    @Override
    public void onSkip() {
        // warn about the restrictions that apply to notifications and background work
        final NotificationStatusChecker.NotificationStatus status;

        NotificationStatusChecker notificationStatusChecker = new NotificationStatusChecker();

        status = notificationStatusChecker.getNotificationStatus(getApplicationContext());

        if (status.fullyBlocked) {
            DialogOptions args = new DialogOptions();

            args.background = android.R.color.white;
            args.image = 2131230820;
            args.title = 2131755631;
            args.subtitle = 2131755632;
            args.primaryButtonStyle = 4;
            args.primaryButtonText = 2131755328;
            args.primaryButtonAction = 123;
            args.secondaryButtonStyle = 3;
            args.secondaryButtonText = 2131755338;
            args.secondaryButtonAction = 124;
            args.toolbarTitle = 2131755871;
            args.optionAction = 777;
            args.optionText = R.string.promo_dont_show_again;
            args.showToolbar = true;

            // showMultiuseDialog puts this dialog on the back stack, and the return stops the
            // later checks from adding a second dialog.
            showMultiuseDialog(args);

            return;
        }

        if (status.notificationsDisabled) {
            DialogOptions args = new DialogOptions();

            args.background = android.R.color.white;
            args.image = 2131230820;
            args.title = 2131755631;
            args.subtitle = 2131755633;
            args.primaryButtonStyle = 4;
            args.primaryButtonText = 2131755328;
            args.primaryButtonAction = 123;
            args.secondaryButtonStyle = 3;
            args.secondaryButtonText = 2131755338;
            args.secondaryButtonAction = 124;
            args.toolbarTitle = 2131755871;
            args.optionAction = 777;
            args.optionText = R.string.promo_dont_show_again;
            args.showToolbar = true;

            showMultiuseDialog(args);

            return;
        }

        if (status.backgroundRestricted) {
            DialogOptions args = new DialogOptions();

            args.background = android.R.color.white;
            args.image = 2131230820;
            args.title = 2131755631;
            args.subtitle = 2131755630;
            args.primaryButtonStyle = 4;
            args.primaryButtonText = 2131755328;
            args.primaryButtonAction = 123;
            args.secondaryButtonStyle = 3;
            args.secondaryButtonText = 2131755338;
            args.secondaryButtonAction = 124;
            args.toolbarTitle = 2131755871;
            args.optionAction = 777;
            args.optionText = R.string.promo_dont_show_again;
            args.showToolbar = true;

            showMultiuseDialog(args);

            return;
        }
    }

    /**
     * Shows a DualButtonFragment whose primary action 33 reaches onActionSelected through
     * onButtonClick. That opens DeactivateSH3ByOTPAct and finishes this activity. dismissResult is
     * set to the same code.
     */
    @Override
    public void onSh3Locked() {
        DialogOptions args = new DialogOptions();

        args.background = 2131099677;
        args.image = 2131230947;
        args.title = 2131755796;
        args.toolbarTitle = 2131756035;

        args.subtitle = 2131756033;
        args.primaryButtonStyle = 3;
        args.primaryButtonText = 2131755343;

        args.primaryButtonAction = 33;

        args.dismissResult = 33;

        showMultiuseScreen(args);
    }

    @Override
    public void onPasswordChangeRequired() {
        // Reuses the error dialog with a null username, so ChangePasswdAct receives a null
        // USERNAME_SPID extra.
        onError(null);
    }

    /**
     * Offers to open ChangePasswdAct with the given username, or to just close. Any exception
     * while building or showing the dialog is caught, and no dialog appears.
     */
    @Override
    public void onError(final String username) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setMessage(2131755891)
                    .setNeutralButton(getString(2131755343),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(LoginAct.this, ChangePasswdAct.class);
                                    // username is final so the anonymous listener can capture it.
                                    intent.putExtra("USERNAME_SPID", username);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(getString(2131755325),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });

            dialog.setTitle(2131755890);


            AlertDialog alert = dialog.create();

            alert.show();

        } catch (Exception e) {
            String errorMessage = "" + e.getMessage();
        }
    }


    /**
     * The phone overlay appears only when resetPasswordInfo is enabled and has both a non-empty
     * message and a non-empty phone number. Otherwise, or if reading it throws, the generic
     * overlay is shown.
     */
    @Override
    public void onCancel() {
        try {
            ResetPasswordNoSMS info = AppState.getInstance().resetPasswordInfo;

            if (info != null && info.isEnabled() && info.getMessage() != null && !"".equals(info.getMessage()) && info.getPhoneNumber() != null && !"".equals(info.getPhoneNumber())) {
                showPhoneMessage(info.getMessage());
            } else {
                showInfoMessage();
            }

        } catch (Exception e) {

            e.printStackTrace();

            showInfoMessage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The isCanceled check avoids cancelling the same request again on later pauses.
        if (pendingCall != null && !pendingCall.isCanceled()) {
            // cancel
            pendingCall.cancel();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Sets the sessionExpired flag, which this class does not declare, on every resume.
        sessionExpired = true;

        // The right toolbar button is only ever made visible here, never hidden.
        if (AppState.getInstance().dialogShown) {
            getToolbarView().rightButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already true while the superclass runs its
        // onCreate.
        welcomeDismissed = true;

        super.onCreate(savedInstanceState);

        // The right toolbar icon opens the FAQ page.
        getToolbarView().setRightIcon(2131230927, new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                AppUtils.openFaqPage(LoginAct.this);
            }
        }, 2131755281);

    // Restored fragments are already in place after recreation.
    if (savedInstanceState != null) {
        return;
    }

    // Extras are checked in a fixed order and the first key found wins. For example, an intent
    // with both USER_NEED_TO_UNLOCK and USER_NEED_TO_SCAN_QR_CODE only shows the unlock screen.
    // hasExtra checks that the key is present, not its value.
    if (getIntent() != null && getIntent().hasExtra("USER_NEED_TO_UNLOCK")) {
        showUnlockFragment();
    } else if (getIntent() != null && getIntent().hasExtra("USER_NEED_TO_DEACTIVATE")) {
        // go to login, but set this to true
        Fragment loginFragment = new LoginFragmentTags();

        Bundle b = getIntent().getExtras();

        if (b == null) {
            b = new Bundle();
        }

        b.putBoolean("USER_NEED_TO_DEACTIVATE", true);

        loginFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, loginFragment, LoginFragmentTags.baseClassName);

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        transaction.commit();
    } else if (getIntent() != null && getIntent().hasExtra("USER_NEED_TO_LOGIN_FOR_STARTING_MIGRATION")) {
        // onFragmentAction picks the PIN screen or the login screen based on dialogShown.
        onFragmentAction();
    } else if (getIntent() != null && getIntent().hasExtra("USER_NEED_TO_LOGIN_USER_PASSWORD")) {
        this.onLoginRequired();
    } else if (getIntent() != null && getIntent().hasExtra("USER_NEED_TO_SCAN_QR_CODE")) {
        this.onQrCodeClicked();
    } else if (getIntent() != null && getIntent().hasExtra("USER_NEED_TO_SCAN_QR_CODE_FROM_SHORTCUT")) {

        // The commercial screen is placed in the container before the scanner starts, so it is
        // already behind the capture activity.
        Fragment fragment = new CommercialFragment();

            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, CommercialFragment.TAG);

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            transaction.commit();

            this.onQrCodeClicked();
    } else if (getIntent() != null && getIntent().hasExtra("USER_NEED_TO_GENERATE_TOTP_FROM_SHORTCUT")) {
        // Goes through onFallbackRequested, so without dialogShown the login screen appears
        // instead of TOTP.
        this.onFallbackRequested();
    } else {
        // With no known extra, users with dialogShown set get the commercial screen; all others go
        // through onFragmentAction, which then shows login.
        if (AppState.getInstance().dialogShown) {
            Fragment fragment = new CommercialFragment();

            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, CommercialFragment.TAG);

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            transaction.commit();
        } else {
            this.onFragmentAction();
        }
    }
}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 9001: {
                // The scan is read only when the capture activity returns RESULT_OK. Any other
                // result code goes to handleScanFailure.
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        try {
                            String contents = intent.getStringExtra("SCAN_RESULT");
                            String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                            String message = "contents = " + contents + "\nformat : " + format;

                            // The parsed pair gives the cluster id (first) and the jti (second).
                            // Only a non-empty second value leads to authorization.
                            StringPair pair = AppUtils.parseQrCode(contents);

                            if (pair != null && pair.second != null && !"".equals(pair.second)) {
                                Transaction transaction = new Transaction();
                                transaction.setJti(pair.second);
                                transaction.setClusterID(pair.first);

                                // openAuthorization finishes this activity after starting
                                // AuthorizeActV4.
                                this.openAuthorization(transaction, AuthMode.QRCODE);

                            } else {
                                this.showScanErrorMessage();
                            }
                        } catch (Exception e) {
                            String s = "" + e.getLocalizedMessage();

                            this.showScanErrorMessage();
                        }
                    } else if (getIntent() != null && getIntent().hasExtra("USER_NEED_TO_SCAN_QR_CODE_FROM_SHORTCUT")) {
                        finish();
                    }
                } else {
                    AppUtils.handleScanFailure(this);
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Shortcut launches always close on Back. With dialogShown set and no commercial fragment
        // present, Back adds that screen instead of leaving. Otherwise the default behaviour
        // applies, which also pops dialogs placed on the back stack.
        AppState state = AppState.getInstance();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CommercialFragment.TAG);

        if (getIntent() != null && (getIntent().hasExtra("USER_NEED_TO_SCAN_QR_CODE_FROM_SHORTCUT") || getIntent().hasExtra("USER_NEED_TO_GENERATE_TOTP_FROM_SHORTCUT"))) {
            finish();
            return;
        } else if (state.dialogShown && fragment == null) {
            Fragment commercialFragment = new CommercialFragment();

            commercialFragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();


            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

            transaction.add(R.id.container, commercialFragment, CommercialFragment.TAG);

            transaction.commitAllowingStateLoss();

            return;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sends a tracking event, then shows the error in a separate MultiuseAct activity rather than
     * as a fragment here.
     */
    public final void showScanErrorMessage() {
        AppUtils.sendTrackingEvent(getString(2131755141), getString(2131755142), getString(2131755291));

        DialogOptions options = new DialogOptions();
        options.background = 2131099677;
        options.image = 2131230880;
        options.title = 2131755802;
        options.subtitle = 2131755744;
        options.primaryButtonStyle = 5;
        options.primaryButtonText = 2131755392;
        options.primaryButtonAction = 30;

        openMultiuse(options);
    }

    /**
     * Only 777, the option id set in onSkip, is handled. The notification status is read again and
     * tested in the same order as in onSkip to choose which preference key stores the checkbox. If
     * no condition holds, an empty edit is applied.
     */
    @Override
    public void onCheckChanged(int id, boolean checked) {
        if (id == 777) {
            try {
                SharedPreferences preferences = getSharedPreferences("general_preferences", MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();

                NotificationStatusChecker.NotificationStatus status;

                NotificationStatusChecker notificationStatusChecker = new NotificationStatusChecker();

                status = notificationStatusChecker.getNotificationStatus(getApplicationContext());

                if (status.fullyBlocked) {
                    editor.putBoolean("USER_CHECKED_DONT_SHOW_ENERGY_SAVINGS_BOTH_NOTIFICATION_AND_BACKGROUND_INFO", checked);
                } else if (status.notificationsDisabled) {
                    editor.putBoolean("USER_CHECKED_DONT_SHOW_ENERGY_SAVINGS_NOTIFICATION_RESTRICTED_INFO", checked);
                } else if (status.backgroundRestricted) {
                    editor.putBoolean("USER_CHECKED_DONT_SHOW_ENERGY_SAVINGS_BACKGROUND_LIMITED_INFO", checked);
                }

                // apply() saves in the background and doesn't report failure.
                editor.apply();
            } catch (Exception ex) {
                String errorMessage = "" + ex.getMessage();
            }
        }
    }

    /**
     * Does nothing for any id.
     */
    @Override
    public void onCheckChanged2(int id, boolean checked) {
        switch (id) {
            case 777:
                break;

            default:
                break;
        }
    }

    @Override
    public void onButtonClick(int buttonCode) {
        // 124 opens the settings page and 123 replaces the container with the commercial screen
        // (CheckableDialogFragment). The DualButtonFragment actions share this callback and go to
        // onActionSelected: 33 from onSh3Locked, 123/999 from the login error overlay (tagged
        // DualButtonFragment.className).
        if (buttonCode == 124) {
            // Opens the system details page for this package. FLAG_ACTIVITY_NEW_TASK starts it in
            // its own task.
            final Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (buttonCode != 123 || getSupportFragmentManager().findFragmentByTag(DualButtonFragment.className) != null) {
            onActionSelected(buttonCode);
        } else {
            Fragment fragment = new CommercialFragment();

            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, fragment, CommercialFragment.TAG);
            transaction.commit();
        }
    }

    /**
     * The args object travels serialized in the arguments Bundle. The fragment is added without a
     * tag and can be committed after state is saved.
     */
    public void showMultiuseFragment(MultiUseArgs args) {
        Fragment multiuseFragment = new MultiUseFragment();

        Bundle b = new Bundle();

        b.putSerializable("MULTIUSE_ULTIMATE_EXTRA", args);

        multiuseFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.container, multiuseFragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Starts MultiuseAct and leaves this activity running underneath.
     */
    public void openMultiuse(DialogOptions options) {
        Intent basketIntent = new Intent();

        basketIntent.setClass(this, MultiuseAct.class);
        basketIntent.putExtra("MULTI_EXTRA", options);

        startActivity(basketIntent);
    }

    /**
     * Finishes after starting authorization, so Back from AuthorizeActV4 doesn't return to this
     * screen.
     */
    public void openAuthorization(Transaction pushbean, AuthMode authMode) {
        Intent it1 = new Intent();
        it1.setClass(this, AuthorizeActV4.class);
        it1.putExtra("pushBean", pushbean);
        it1.putExtra("AUTH_STARTPOINT_TYPE_KEY", authMode);
        startActivity(it1);

        finish();
    }

    /**
     * The only overlay here that is added to the back stack, so a plain Back press removes it.
     */
    public final void showMultiuseDialog(DialogOptions args) {
        Fragment multiuseFragment = new CheckableDialogFragment();

        Bundle b = new Bundle();

        b.putSerializable("MULTI_EXTRA", args);
        multiuseFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.container, multiuseFragment, null);
        transaction.addToBackStack(null);

        transaction.commit();
    }

    /**
     * Shows a DualButtonFragment added without a tag. hideOverlay looks only for the
     * DualButtonFragment.className tag.
     */
    public void showMultiuseScreen(DialogOptions options) {
        Fragment multiuseFragment = new DualButtonFragment();

        Bundle b = new Bundle();

        b.putSerializable("MULTI_EXTRA", options);
        multiuseFragment.setArguments(b);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.add(R.id.container, multiuseFragment, null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Removes the overlay found under the DualButtonFragment.className tag, if there is one. The
     * toolbar colour and visibility are reset whether or not anything was removed.
     */
    public final void hideOverlay() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment fragment = fragmentManager.findFragmentByTag(DualButtonFragment.className);

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.remove(fragment);

            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);

            transaction.commitAllowingStateLoss();
        }

        getToolbarView().setBackgroundColor(2131099734);

        getToolbarView().setVisibility(View.VISIBLE);
    }
}
