/*
 * Shows the final registration screen as a MessageFragment built from DialogOptions. Both buttons
 * record userSelection and start the same registration call on the controller returned by
 * HandlerSelector. The controller reports back to this activity through onResult on error and
 * onFinished on completion. onFinished uses the recorded selection to decide what happens next:
 * 5401 opens the registration web page, or app settings below API 19, and 5400 shows a
 * ShareFragment carrying the cid. userSelection survives recreation through the instance state,
 * and onResume shows the progress indicator again if the call is still running.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import sybevel.posteapp.appposteid.R;

import java.util.List;

import app.eid.enrollment.BaseCallTask;
import app.eid.enrollment.DismissListener;
import app.eid.enrollment.HandlerSelector;
import app.eid.enrollment.LoginRedirectListener;
import app.eid.enrollment.ShareFragment;
import app.eid.core.util.IdentityUtils;
import app.support.AppUtils;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;

import common.util.text.log.AppLog;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.webview.WebViewAct;

public class CompleteMainRegistrationActivity extends NoMenuAct implements
        MessageFragment.ButtonListener, ShareFragment.NavigationListener, BaseCallTask.CallCallback {
    /**
     * Created in onCreate; its running flag is checked in onResume to restore the progress
     * indicator.
     */
    public BaseCallTask controller;
    /**
     * Id of the button that started the call, or 0 when none; onFinished reads it and then resets
     * it to 0.
     */
    public int userSelection;

    /**
     * Full-screen error shown for ERR-171; its button action 5499 finishes the activity through
     * onButtonClick.
     */
    public void showError171Screen() {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.showToolbar = false;
        dialogOptions.image = R.drawable.device_not_supported;
        dialogOptions.title = R.string.error_oops;
        dialogOptions.subtitle = R.string.error_already_registered;
        dialogOptions.primaryButtonStyle = 5;
        dialogOptions.primaryButtonText = R.string.closeAppButtonMessage;
        dialogOptions.primaryButtonAction = 5499;
        showFragment(dialogOptions);
    }

    /**
     * Same layout and close action as the ERR-171 screen, with different texts, shown for ERR-173.
     */
    public void showError173Screen() {
        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.showToolbar = false;
        dialogOptions.image = R.drawable.device_not_supported;
        dialogOptions.title = R.string.pid_creation_error_title;
        dialogOptions.subtitle = R.string.pid_creation_error;
        dialogOptions.primaryButtonStyle = 5;
        dialogOptions.primaryButtonText = R.string.closeAppButtonMessage;
        dialogOptions.primaryButtonAction = 5499;

        this.showFragment(dialogOptions);
    }

    /**
     * The options travel as a serializable argument under "MULTI_EXTRA", and the fragment goes
     * onto the back stack so onBackPressed can pop it.
     */
    public void showFragment(DialogOptions options) {
        Fragment fragment = new MessageFragment();

        Bundle b = new Bundle();
        b.putSerializable("MULTI_EXTRA", options);
        fragment.setArguments(b);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment,
                DualButtonFragment.className);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onButtonClick(int messageBoxId) {
        // The selection is recorded before dispatching so that onFinished knows which button
        // started the call.
        userSelection = messageBoxId;
        switch (messageBoxId) {
            // 5400 and 5401 start the same call; they differ only in how onFinished handles the
            // outcome.
            case 5400:
                this.startRegistration();
                break;
            case 5401:
                startRegistration();
                break;
            case 5499:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The message is appended to the base text, so an empty message shows only the base text. The
     * dialog is not shown if the activity is finishing, and any exception is logged.
     */
    public final void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.identity_error_title);
            String oopsString = getString(R.string.identity_error_message_oops);
            builder.setMessage(oopsString + message)

                .setNeutralButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            builder.setCancelable(true);
            Dialog dialogAlert = builder.create();
            if (!this.isFinishing())
                dialogAlert.show();
        } catch (Exception ex) {
            AppLog.logError(ex, AppLog.buildMessage(""));
        }
    }

    /**
     * Uses the same pattern as showErrorDialog, with the warning title, base text and button.
     */
    public final void showWarningDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.identity_warning_title);
            String oopsString = getString(R.string.identity_warning_message_later);
            builder.setMessage(oopsString + message)
                    .setPositiveButton(R.string.warning_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });
            builder.setCancelable(true);
            Dialog dialogAlert = builder.create();
            if (!this.isFinishing())
                dialogAlert.show();
        } catch (Exception ex) {
            AppLog.logError(ex, AppLog.buildMessage(""));
        }
    }


    @Override
    public void onBackPressed() {
        // With one fragment or fewer, normally just the main screen, a confirmation dialog appears
        // with dismiss and login-redirect actions; with more fragments, the top one, such as a
        // ShareFragment or an error screen, is popped.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.size() <= 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.identity_alert_title);
            builder.setMessage(R.string.identity_alert_close);
            builder.setNegativeButton(R.string.identity_alert_ok, new DismissListener(this));
            builder.setPositiveButton(R.string.identity_alert_back,
                    new LoginRedirectListener(this));
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else if (fragments.size() > 1) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sessionExpired = true;
        welcomeDismissed = true;
        super.onCreate(savedInstanceState);
        controller = HandlerSelector.getHandler(this);
        userSelection = 0;

        DialogOptions options = new DialogOptions();
        options.background = R.color.cardview_light_background;
        options.showToolbar = true;
        options.toolbarTitle = R.string.title_complete_registration;
        options.image = R.drawable.id_validated;
        options.title = R.string.portant_information;
        options.subtitle = R.string.complete_registration_title;
        // The secondary button sends 5401 and the primary button sends 5400 to onButtonClick.
        options.secondaryButtonStyle = 3;
        options.secondaryButtonText = R.string.complete_reg_btn_title;
        options.secondaryButtonAction = 5401;
        options.primaryButtonStyle = 5;
        options.primaryButtonText = R.string.complete_reg_back_title;
        options.primaryButtonAction = 5400;
        // The main fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so it is not added twice.
        if (savedInstanceState == null)
            showFragment(options);
        // The instruction text depends on IdentityUtils.isDeviceSupported, with a biometrics
        // variant and a non-biometrics variant.
        if (IdentityUtils.isDeviceSupported((Context) this)) {
            IdentityUtils.showInstructions(getString(R.string.id_instructions_title),
                    getString(R.string.id_instructions_registration_with_biometrics_authorization),
                    getString(R.string.activation_btn_title));
        } else {
            IdentityUtils.showInstructions(getString(R.string.id_instructions_title_without_biometrics),
                    getString(R.string.id_instructions_registration_without_biometrics_authorization),
                    getString(R.string.reEnroll_btn_title));
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring the selection lets a call started before recreation still be routed correctly
        // in onFinished.
        super.onRestoreInstanceState(savedInstanceState);
        // restore state here
        userSelection = savedInstanceState.getInt(USER_SELECTION_KEY);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getToolbar().setToolbarVisible(true);
        this.getToolbar().hideRightItems();
        this.getToolbar().hideLeftItems();
        getToolbar().setTitleText(R.string.title_complete_registration);

        // If the call is still in progress when the activity resumes, for example after
        // recreation, the progress indicator is shown again.
        if (controller.running)
            showProgress(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save state change here
        outState.putInt(USER_SELECTION_KEY, userSelection);
    }

    private static final String USER_SELECTION_KEY = "USER_SELECTION_KEY";

    /**
     * A back request coming from the ShareFragment opens the registration web page.
     */
    @Override
    public void onBackRequested() {
        openRegistrationWebView();
    }

    @Override
    public void onFinished() {
        showProgress(false);
        // Below API 19 app settings are opened instead of the web page, matching
        // openRegistrationWebView.
        if (userSelection == 5401) {
            if (Build.VERSION.SDK_INT < 19) {
                IdentityUtils.openAppSettings(this);
            } else {
                openRegistrationWebView();
            }
        }
        if (userSelection == 5400) {
            // The stored cid becomes the body of the ShareFragment.
            String cid = new PosteIDDataHelper(this).getCid();

            ShareFragment shareFragment = new ShareFragment();
            shareFragment.shareBody = cid;
            FragmentTransaction transactionRecord = getSupportFragmentManager().beginTransaction();
            String fragmentTag = ShareFragment.TAG;
            transactionRecord.add(R.id.container, shareFragment, fragmentTag);
            transactionRecord.addToBackStack(null);
            // fade transition
            transactionRecord.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transactionRecord.commitAllowingStateLoss();
        }
        // The selection is reset so that a later callback does not repeat the same action.
        userSelection = 0;
    }

    /**
     * The progress indicator shown here is hidden again in onResult or onFinished; execute2
     * receives this activity as its callback.
     */
    public void startRegistration() {
        showProgress(true);
        controller.execute2(this);
    }

    public final void openRegistrationWebView() {
        if (Build.VERSION.SDK_INT < 19) {
            IdentityUtils.openAppSettings(this);
        } else {
            PosteIDDataHelper dataHelper = new PosteIDDataHelper(this);
            Intent intent = new Intent(this,WebViewAct.class);
            intent.putExtra("PAGE", "COMPLETA_REGISTRAZIONE_DIGITALE_URL_KEY");
            intent.putExtra("X-KEY", AppUtils.getUserIdentifier((Context) this));
            // The URL path is "/jod-portal/eid/identification/" followed by getCidEnc from
            // PosteIDDataHelper.
            intent.putExtra("URL_EXTRA_PATH", "/jod-portal/eid/identification/" + dataHelper.getCidEnc());
            startActivity(intent);
        }
    }

    @Override
    public void onResult(BaseCallTask.CallResult result) {
        showProgress(false);
        // A null result, or one with no code or no message, falls through to the generic error
        // dialog below with an empty message. Otherwise ERR-171 and ERR-173 get full screens,
        // ERR-172 and ERR-174 get the generic error dialog, and other unmatched codes show the
        // server message.
        if (result != null && result.code != null && result.message != null) {
            if (result.code.equals("ERR-171")) {
                showError171Screen();
                return;
            } else if (result.code.equals("ERR-172")) {
                showErrorDialog("");
                return;
            } else if (result.code.equals("ERR-173")) {
                showError173Screen();
                return;
            } else if (result.code.equals("ERR-174")) {
                showErrorDialog("");
                return;
            } else if (result.code.contains("HTTP ERROR") && result.code.contains("799")) {
                showWarningDialog("");
                return;
            } else if (result.code.equals("MRTD_CALL_99")) {
                showWarningDialog("");
                return;
            } else {
                showErrorDialog(result.message);
                return;
            }
        }
        showErrorDialog("");
    }
}
