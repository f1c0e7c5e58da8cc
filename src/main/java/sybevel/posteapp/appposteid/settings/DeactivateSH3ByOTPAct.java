/*
 * Runs the certificate deactivation behind an OTP step. onCreate checks for a session cookie: with
 * one it shows the start card, and without one it goes to login with USER_NEED_TO_DEACTIVATE set.
 * The primary action adds an OtpFragment and sends a JWT login request; the X-TEL header from its
 * reply is stored in AppState before that fragment is refreshed. When the fragment reports a
 * token, the server deletion is enqueued with a DeleteCertCallback that is handed this activity.
 * onDeleteCertCompleted and exitDeactivation are the ways back in. Local deletion here ends in a
 * cleared-task login screen rather than a confirmation card.
 */
package sybevel.posteapp.appposteid.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.network.AuthCallback;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.ui.settings.DeleteCertCallback;
import app.ui.settings.OtpFragment;
import app.support.AppState;
import app.support.AppUtils;


import sybevel.posteapp.appposteid.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class DeactivateSH3ByOTPAct extends NoMenuAct implements DualButtonFragment.ButtonListener, DualButtonFragment.DismissListener, OtpFragment.OtpListener {

    public final String className = DeactivateSH3ByOTPAct.class.getName();
    /**
     * Set by deleteLocalCert after the local wipe; it decides whether back clears the whole task.
     */
    public boolean localCertDeleted;
    /**
     * Saved and restored with the instance state. Whenever it is true on resume, the activity
     * leaves for a cleared-task login.
     */
    public boolean backendCertDeleted;

    /**
     * Adds the OTP fragment under OtpFragment.TAG so refreshOtpFragment can find it. It then sends
     * the JWT login request right away, and that reply refreshes the fragment.
     */
    public void showOtpFragment() {

        OtpFragment otpFragment = new OtpFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, otpFragment, OtpFragment.TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commitAllowingStateLoss();
        this.requestJwtLogin();
    }

    public void refreshOtpFragment() {

        // If the fragment is not found, because it is not added yet or has been removed, the
        // refresh does nothing.
        OtpFragment fragment = (OtpFragment) getSupportFragmentManager().findFragmentByTag(OtpFragment.TAG);

        if (fragment != null) {

            fragment.updateDeviceInfo();
        }
    }

    /**
     * Shows progress and builds the map for requestWithParams with the login action. The map holds
     * authLevel as the ordinal of LEVEL_HEADER_VALUE_3, the saved username (an empty string if
     * none) and a random UUID as password. The string that requestWithParams returns becomes the
     * Bearer header of doLoginJWT. onResend calls this again, so each resend repeats the request
     * with a new UUID.
     */
    public void requestJwtLogin() {

        this.showProgress(true);
        SharedPreferences prefs = getSharedPreferences("user_prefs", MODE_PRIVATE);
        Map<String, Object> paramsMap = new HashMap<>();
        String username = prefs.getString("username_posteid", "");
        // The ordinal follows the declaration order in SpidLevel, so reordering that enum changes
        // the value sent.
        String levelPosteID = "" + BaseLoginFragment.SpidLevel.LEVEL_HEADER_VALUE_3.ordinal();
        paramsMap.put("authLevel", levelPosteID);
        paramsMap.put("userid", username);

        String passwordPosteID = UUID.randomUUID().toString();
        paramsMap.put("password", passwordPosteID);
        String finalATHeader = "Bearer " + AppUtils.requestWithParams(this, "login", paramsMap);

        RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(DeactivateSH3ByOTPAct.this);
        ServerConfig.getInstance();

        // The response type is Void: only the status code and the headers of the reply are read.
        retrofitFactory.createService("https://identity.example", IActionsLogin.class, null, true).doLoginJWT(finalATHeader).enqueue(new AuthCallback<Void>(DeactivateSH3ByOTPAct.this) {

            @Override
            public void handleResponse(Call<Void> call, Response<Void> response) {
                try {

                    DeactivateSH3ByOTPAct.this.showProgress(false);
                    String code = "" + response.code();
                    String telLine = "X-TEL = " + response.headers().get("X-TEL");

                    // The X-TEL header, or null if it is absent, is stored in the shared
                    // AppState.lastMessage before the fragment is refreshed.
                    String message = response.headers().get("X-TEL");
                    AppState.getInstance().lastMessage = message;
                    DeactivateSH3ByOTPAct.this.refreshOtpFragment();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void handleFailure(Call<Void> call, Throwable t) {

                try {

                    DeactivateSH3ByOTPAct.this.showProgress(false);
                    String error = "ERROR " + t.getLocalizedMessage();
                    // A failed login request opens a dialog whose only button leaves for the login
                    // screen.
                    DeactivateSH3ByOTPAct.this.showErrorDialog();

                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // The neutral button uses goToLoginScreen, which keeps the task and the cookies.
        alertDialogBuilder.setMessage(2131755691).setNeutralButton(2131755392, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                DeactivateSH3ByOTPAct.this.goToLoginScreen();
            }
        });


        alertDialogBuilder.setTitle(2131755848);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public void onResend() {
        requestJwtLogin();
    }

    @Override
    public void onBack() {
        goToLoginScreen();
    }

    @Override
    public void onTokenReceived(String token) {

        deleteBackendCert();
    }

    /**
     * The backend deletion has ended (success, 401 or failure alike): local data is removed.
     */
    public void onDeleteCertCompleted() {
        deleteLocalCert();
    }

    /**
     * Leaves the deactivation for the login screen (the caller has already cleared the cookies).
     */
    public void exitDeactivation() {
        goToLoginScreen();
    }

    /**
     * Same card layout as the start card of the direct deactivation flow. Here, though, action 71
     * opens the OTP step instead of deleting at once.
     */
    public void showStartScreen() {
        getToolbar().setTitleText(2131756050);
        DialogOptions options = new DialogOptions();
        options.showToolbar = true;
        options.toolbarTitle = 2131756050;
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

    @Override
    public void onBackPressed() {

        this.handleBack();
    }

    /**
     * Before local deletion, back goes to login and keeps the task and cookies. After it, the
     * cookies are cleared and the whole task is replaced.
     */
    public void handleBack() {

        if (localCertDeleted) {

            goToLoginClearTask();

        } else {

            goToLoginScreen();
        }
    }

    /**
     * Used when no session cookie exists. It clears cookies, passes USER_NEED_TO_DEACTIVATE=true
     * to LoginAct and keeps the task.
     */
    public void goToLoginNeedDeactivate() {

        SharedCookieJar.getInstance().clear();
        Intent i = new Intent(this, LoginAct.class);

        i.putExtra("USER_NEED_TO_DEACTIVATE", true);
        startActivity(i);
        finish();
    }

    /**
     * Plain navigation: cookies stay and no task flags are set.
     */
    public void goToLoginScreen() {

        Intent i = new Intent(this, LoginAct.class);
        startActivity(i);
        finish();
    }

    public void goToLoginClearTask() {

        SharedCookieJar.getInstance().clear();
        Intent i = new Intent(this, LoginAct.class);

        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the presence of the JODSESSIONPI cookie is tested; its value is not examined here.
        String sessionCookie = SharedCookieJar.getInstance().getCookie("JODSESSIONPI");
        boolean popupRemoveEnabled = sessionCookie != null;

        if (popupRemoveEnabled) {

            this.showStartScreen();

        } else {

            this.goToLoginNeedDeactivate();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        backendCertDeleted = savedInstanceState.getBoolean("IS_BACKEND_CERT_DELETED_KEY");
        localCertDeleted = savedInstanceState.getBoolean("IS_LOCAL_CERT_DELETED_KEY");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, not only after a restore.
        if (backendCertDeleted) {

            goToLoginClearTask();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("IS_BACKEND_CERT_DELETED_KEY", backendCertDeleted);
        outState.putBoolean("IS_LOCAL_CERT_DELETED_KEY", localCertDeleted);
    }

    /**
     * Performs the same local wipe as the direct flow, then goes to a cleared-task login. It is
     * called from onDeleteCertCompleted and from the catch in deleteBackendCert. An exception
     * before localCertDeleted is set is caught here, and the user stays on the current screen.
     */
    public final void deleteLocalCert() {

        String state = "IS_BACKEND_CERT_DELETED: " + backendCertDeleted;

        try {

            SharedPreferences sh3EnrollmentDetailsPrefs = getSharedPreferences("cert_preferences", MODE_PRIVATE);
            sh3EnrollmentDetailsPrefs.edit().putBoolean("SH3_ENROLLMENT_COMPLETED", false).commit();
            AppState.getInstance().dialogShown = false;

            app.util.AppUtils.clearProfilePrefs((Context) this);

            localCertDeleted = true;

            // ShortcutManager exists from API 25. A failure inside this step is caught locally, so
            // the navigation to login still happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

                try {

                    ShortcutManager shortcutManager = this.getSystemService(ShortcutManager.class);
                    shortcutManager.removeAllDynamicShortcuts();

                } catch (Exception e) {

                    String s = "" + e.getLocalizedMessage();
                }

            }

            this.goToLoginClearTask();

        } catch (Exception e) {

            String message = "ERRORE : " + e.getMessage();
        }
    }

    /**
     * Shows progress and sends deleteCertSH3 with the stored access token as a Bearer header. The
     * reply goes to a DeleteCertCallback that receives this activity as both arguments. If
     * building the call throws, progress is hidden and local data is deleted directly.
     */
    public void deleteBackendCert() {

        this.showProgress(true);

        try {
            AppUtils.requestWithParams(this, "delete_posteid", new HashMap<>());
            String ticketStr = AppState.getInstance().trackingData.accessToken;
            ticketStr = "Bearer " + ticketStr;

            RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(this);
            ServerConfig.getInstance();
            retrofitFactory.createService("https://identity.example", IActionsLogin.class, GsonConverterFactory.create(), true).deleteCertSH3(ticketStr).enqueue(new DeleteCertCallback(this, this));

        } catch (Exception e) {
            String s = "ERRORE DELETE CERT " + e.getLocalizedMessage();
            showProgress(false);
            deleteLocalCert();
        }

    }

    @Override
    public void onDismissed(int index) {
        getToolbar().setTitleText(2131756050);
        getToolbar().setToolbarVisible(true);
        getToolbar().setBackgroundColor(2131099734);
    }

    @Override
    public void onButtonClick(int buttonCode) {

        // 71 opens the OTP step, 73 goes back and 74 goes to a cleared-task login; any other code
        // is ignored.
        switch (buttonCode) {
            case 71:
                showOtpFragment();
                break;
            case 73:
                handleBack();
                break;
            case 74:
                goToLoginClearTask();
                break;
        }
    }

    /**
     * Adds each card over R.id.container. With stackInHistory set to false, the card is kept off
     * the back stack.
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
