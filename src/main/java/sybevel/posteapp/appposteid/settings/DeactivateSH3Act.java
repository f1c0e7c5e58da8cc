/*
 * Runs a two-step deactivation. A start card's primary button deletes the certificate on the
 * server and then clears local enrollment data, after which a confirmation card leads to login.
 * Both cards are DualButtonFragment instances configured by DialogOptions, and they report back
 * through onButtonClick with action codes 71, 73 and 74. Every shown path of deleteBackendCert
 * ends in deleteLocalCert: success, unauthorized, failure, and an exception while building the
 * request. The flags backendCertDeleted and localCertDeleted survive recreation through the saved
 * state and steer back navigation and the restored screen.
 */
package sybevel.posteapp.appposteid.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.network.AuthCallback;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.support.AppState;
import app.support.AppUtils;


import sybevel.posteapp.appposteid.R;

import java.util.HashMap;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.models.deactivatepid.DeactivateV4Res;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class DeactivateSH3Act extends NoMenuAct implements DualButtonFragment.ButtonListener, DualButtonFragment.DismissListener {

    public final String className = DeactivateSH3Act.class.getName();
    /**
     * Set only inside deleteLocalCert, after the enrollment flag and profile prefs have been
     * wiped. Once true, back leads to a fresh login task instead of the previous screen.
     */
    public boolean localCertDeleted;
    /**
     * Set only when the server answers with status v4_success. The unauthorized and failure paths
     * leave it false.
     */
    public boolean backendCertDeleted;
    /**
     * Set in onRestoreInstanceState and cleared in onResume. This way the confirmation card is
     * re-added once after recreation, not on every resume.
     */
    private boolean restoredScreenPending;

    /**
     * Builds the start card: primary action 71 starts deleteBackendCert, and secondary action 73
     * goes back. onCreate calls this every time, including after recreation.
     */
    public void showStartScreen() {

        getToolbar().setTitleText(2131756018);

        DialogOptions options = new DialogOptions();
        options.showToolbar = true;
        options.toolbarTitle = 2131756018;
        options.background = R.color.cardview_light_background;

        options.image = 2131230957;
        options.subtitle = 2131756112;

        options.primaryButtonText = 2131755733;
        options.primaryButtonStyle = 3;
        options.secondaryButtonText = 2131755331;
        options.primaryButtonAction = 71;
        options.secondaryButtonAction = 73;
        showMultiFragment(options, false);
    }

    /**
     * Builds the confirmation card. Primary action 74 goes to a cleared-task login, and secondary
     * action 73 runs handleBack. When this card is reached through deleteLocalCert,
     * localCertDeleted is already true, so handleBack also leads to login.
     */
    public void showDeactivatedInfo() {

        getToolbar().setTitleText(2131756018);
        DialogOptions options = new DialogOptions();
        options.showToolbar = false;

        options.background = 2131099694;
        options.image = 2131231034;

        options.subtitle = 2131755847;

        options.primaryButtonText = 2131755735;
        options.primaryButtonStyle = 0;
        options.secondaryButtonText = 2131755333;
        options.primaryButtonAction = 74;
        options.secondaryButtonAction = 73;
        showMultiFragment(options, false);
    }

    @Override
    public void onBackPressed() {

        this.handleBack();
    }

    /**
     * Shared by the back key and action 73. Before local deletion it is an ordinary back press;
     * after it, the user is sent to a fresh login task.
     */
    public void handleBack() {

        if (localCertDeleted) {

            goToLogin();
        } else {
            super.onBackPressed();
        }
    }

    public void goToLogin() {

        // Cookies are cleared first, so the login screen starts without the previous session's
        // cookies.
        SharedCookieJar.getInstance().clear();
        Intent i = new Intent(this, LoginAct.class);

        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so back
        // from login cannot return to this flow or to anything behind it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showStartScreen();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // These keys match the ones written in onSaveInstanceState; a missing key reads as false.
        backendCertDeleted = savedInstanceState.getBoolean("IS_BACKEND_CERT_DELETED_KEY");
        localCertDeleted = savedInstanceState.getBoolean("IS_LOCAL_CERT_DELETED_KEY");
        restoredScreenPending = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Needs both the restore marker and a completed server deletion. A plain resume, or a
        // restore from before the server step, leaves the start card alone.
        if (restoredScreenPending && backendCertDeleted) {
            restoredScreenPending = false;

            showDeactivatedInfo();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("IS_BACKEND_CERT_DELETED_KEY", backendCertDeleted);
        outState.putBoolean("IS_LOCAL_CERT_DELETED_KEY", localCertDeleted);
    }

    /**
     * Clears the enrollment marker, resets the shared dialogShown flag and wipes the profile
     * preferences. It then removes dynamic launcher shortcuts and shows the confirmation card. It
     * runs whether or not backendCertDeleted is true, since every deleteBackendCert path calls it.
     */
    public final void deleteLocalCert() {

        String state = "IS_BACKEND_CERT_DELETED: " + backendCertDeleted;

        try {

            SharedPreferences sh3EnrollmentDetailsPrefs = getSharedPreferences("cert_preferences", MODE_PRIVATE);
            // commit() writes synchronously, so the flag is stored before the profile wipe and the
            // screen change that follow.
            sh3EnrollmentDetailsPrefs.edit().putBoolean("SH3_ENROLLMENT_COMPLETED", false).commit();
            AppState.getInstance().dialogShown = false;

            app.util.AppUtils.clearProfilePrefs((Context) this);

            // This is reached only if the preference write and the profile wipe return without throwing.
            // Otherwise back navigation still treats the certificate as present.
            localCertDeleted = true;

            // ShortcutManager exists from API 25. Older versions skip this step, and a failure
            // inside it is caught here so the confirmation card still appears.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

                try {

                    ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
                    shortcutManager.removeAllDynamicShortcuts();

                } catch (Exception e) {

                    String s = "" + e.getLocalizedMessage();
                }

            }

            this.showDeactivatedInfo();

        } catch (Exception e) {

            String message = "ERRORE : " + e.getMessage();
        }

    }

    /**
     * Shows progress and calls requestWithParams with the delete_posteid action and an empty map;
     * its return value is not used here. It then sends deleteCertSH3 with the stored access token
     * as a Bearer header. Each callback path hides progress before calling deleteLocalCert.
     */
    public void deleteBackendCert() {

        this.showProgress(true);

        try {
            AppUtils.requestWithParams(this, "delete_posteid", new HashMap<>());
            // A null trackingData throws here. The outer catch handles it, and that catch still
            // deletes the local data.
            String ticketStr = AppState.getInstance().trackingData.accessToken;
            ticketStr = "Bearer " + ticketStr;

            RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(this);
            ServerConfig.getInstance();
            retrofitFactory.createService("https://identity.example", IActionsLogin.class, GsonConverterFactory.create(), true).deleteCertSH3(ticketStr).enqueue(new AuthCallback<DeactivateV4Res>(this) {
                @Override
                public void handleResponse(Call<DeactivateV4Res> call, Response<DeactivateV4Res> response) {
                    try {

                        // Success means a non-null response and body whose status equals
                        // v4_success. A null response or body, or any other status, is routed to
                        // handleFailure.
                        if (response != null && response.body() != null && "v4_success".equals(response.body().getStatus())) {

                            String s = "BACKEND CERTIFICATE DELETE RESPONSE RECEIVED: " + response.body().getStatus();
                            DeactivateSH3Act.this.backendCertDeleted = true;
                            DeactivateSH3Act.this.showProgress(false);
                            DeactivateSH3Act.this.deleteLocalCert();

                        } else {
                            this.handleFailure(call, new Exception("Not json response. Errors occurred"));
                        }
                    } catch (Exception e) {
                        this.handleFailure(call, e);
                    }
                }

                // An unauthorized answer is handled like a failure: local data is still removed
                // and backendCertDeleted stays false.
                @Override
                public void handleUnauthorized(Call<DeactivateV4Res> call, Response<DeactivateV4Res> response) {

                    DeactivateSH3Act.this.showProgress(false);
                    DeactivateSH3Act.this.deleteLocalCert();
                }

                @Override
                public void handleFailure(Call<DeactivateV4Res> call, Throwable t) {
                    String s = "ERRORE DELETE CERT " + t.getLocalizedMessage();
                    DeactivateSH3Act.this.showProgress(false);
                    DeactivateSH3Act.this.deleteLocalCert();
                }
            });

        } catch (Exception e) {
            String s = "ERRORE DELETE CERT " + e.getLocalizedMessage();
            showProgress(false);
            deleteLocalCert();
        }

    }

    @Override
    public void onDismissed(int index) {
        // When a card is dismissed, the activity's own toolbar gets back its title, visibility and
        // background.
        getToolbar().setTitleText(2131756050);
        getToolbar().setToolbarVisible(true);
        getToolbar().setBackgroundColor(2131099734);
    }

    @Override
    public void onButtonClick(int buttonCode) {

        // Action codes come from the DialogOptions of the two cards; any other code is ignored.
        switch (buttonCode) {
            case 71:
                deleteBackendCert();
                break;
            case 73:
                handleBack();
                break;
            case 74:
                goToLogin();
                break;
        }
    }

    /**
     * Wraps the options in a DualButtonFragment under the MULTI_EXTRA key and adds it to
     * R.id.container on top of any existing fragment. Only stackInHistory set to true puts it on
     * the back stack, and both callers here pass false. commitAllowingStateLoss lets a card be
     * added from a network callback even after state was saved, at the cost of losing that add if
     * state is then restored.
     */
    public void showMultiFragment(DialogOptions configuration, boolean stackInHistory) {
        Fragment multiFragment = new DualButtonFragment();
        Bundle data = new Bundle();
        data.putSerializable("MULTI_EXTRA", configuration);
        multiFragment.setArguments(data);
        FragmentTransaction mFragmentManager = getSupportFragmentManager().beginTransaction();

        if (stackInHistory) {
            FragmentTransaction ft = mFragmentManager;
            ft.add(R.id.container, multiFragment, null);
            ft.addToBackStack(DualButtonFragment.className);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
        } else {
            FragmentTransaction ft = mFragmentManager;
            ft.add(R.id.container, multiFragment, null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commitAllowingStateLoss();
        }
    }

}
