/*
 * Base activity for SH3 enrollment, with subclasses supplying retryEnroll. On start it either goes
 * straight to the retry path when an external registration token was passed in, or logs in with a
 * JWT and shows the OTP fragment. After a successful login it calls retryEnroll with an empty
 * password. Dialog and message fragments report button presses as integer operation codes, which
 * onButtonClick maps to dialing, deactivation, home or login. Each path back to login clears the
 * shared cookie jar first, so the session does not carry over.
 */
package sybevel.posteapp.appposteid.enroll;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import sybevel.posteapp.appposteid.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.fragment.FragmentHost;
import app.fragment.OtpFragment;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;
import app.network.AuthCallback;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.support.AppState;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;

import retrofit2.Call;
import retrofit2.Response;

public abstract class EnrollCommonAct extends NoMenuAct implements FragmentHost
        , DualButtonFragment.ButtonListener
        , MessageFragment.ButtonListener {

    public static final String TAG = EnrollCommonAct.class.getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base activity sets
        // itself up.
        welcomeDismissed = true;
        super.onCreate(savedInstanceState);
        getToolbar().setBackgroundColor(2131099734);
        getToolbar().setTitleText(2131756060);
        // With an external registration token the login call and the OTP fragment are skipped, and
        // the subclass's retry screen is shown instead.
        if (getIntent().getStringExtra("SH3_EXTERNAL_REG_TOKEN_KEY") != null) {
            onRetryRequested();
        } else {
            performLogin();
            showCarouselFragment();
        }

    }
    /**
     * Clearing cookies first means the login screen starts without the current session. finish()
     * removes this activity from the back stack.
     */
    public void goToLogin() {
        SharedCookieJar.getInstance().clearCookies();
        startActivity(new Intent(this, LoginAct.class));
        finish();
    }
    @Override
    public void onBackPressed() {
        // The default back handling runs first, and the activity then always moves to login.
        super.onBackPressed();
        goToLogin();
    }
    public abstract void retryEnroll(String password);
    @Override
    public void onLoginSuccess() {
        // Login success retries enrollment with an empty password, leaving the subclass to decide
        // how to proceed.
        retryEnroll("");
    }
    public void disableCarousel() {
        try {
            SharedPreferences sharedPref = getSharedPreferences("general_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("CAROUSEL_TO_SHOW_KEY", false);
            // commit() writes synchronously, so the flag is on disk before the method returns.
            // Failures are caught and only turned into a local string.
            editor.commit();
        } catch (Exception e) {
            String logMessage = "" + e.getMessage();
        }
    }
    /**
     * The progress indicator stays on until either callback turns it off.
     */
    public void performLogin() {
        showProgress(true);
        final SharedPreferences sharedPref = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        final String username   = sharedPref.getString("username_posteid", "");
        final Map<String, Object> buildPayloadMap = new HashMap();
        // authLevel is sent as the ordinal of LEVEL_HEADER_VALUE_3, written as a string.
        buildPayloadMap.put("authLevel", "" + BaseLoginFragment.SpidLevel.LEVEL_HEADER_VALUE_3.ordinal());
        buildPayloadMap.put("userid", username);
        // The password is a new random UUID on every call, not a user secret, so repeated calls
        // never send the same value.
        buildPayloadMap.put("password", UUID.randomUUID().toString());
        // The signed login request is sent as a Bearer token in place of a form body.
        final String        signature  ="Bearer " + AppUtils.requestWithParams(this, "login", buildPayloadMap);

        final RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(this);
        ServerConfig.getInstance();
        retrofitFactory
                .createService("https://auth.example", IActionsLogin.class, null, true)
                .doLoginJWT(signature)
                .enqueue(new AuthCallback<Void>(this)
                {
                    @Override
                    public void handleResponse(Call<Void> call, Response<Void> response)
                    {
                        try
                        {
                            showProgress(false);
                            String codeMessage = "" + response.code();
                            String headerMessage = "X-TEL = " + response.headers().get("X-TEL");
                            String retMess = response.headers().get("X-TEL");
                            

                            // The X-TEL response header, or null if the server omits it, is stored
                            // as AppState.lastMessage before the OTP fragment is asked to show the
                            // user name.
                            AppState.getInstance().lastMessage = retMess;
                            refreshCarousel();
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }

                    @Override
                    public void handleFailure(Call<Void> call, Throwable throwable) {
                        try {
                            showProgress(false);
                            String errorMessage = "ERROR " + throwable.getLocalizedMessage();
                            // A network failure leads to the error dialog, whose only button
                            // returns to login.
                            showErrorDialog();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }

                    }
                });
    }
    public void showErrorDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setMessage(2131755691)
                .setNeutralButton(2131755392,(dialog, which) -> goToLogin());
        alertDialogBuilder.setTitle(2131755848);

        Dialog  alertDialog      = alertDialogBuilder.create();
        try {
            // The dialog is not shown once the activity is finishing, and any exception from
            // show() is caught.
            if (!isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception err) {
            String logMessage = "" + err.getMessage();
        }
    }
    public void showCarouselFragment() {
        final OtpFragment otpFragment = new OtpFragment();
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment is tagged with OtpFragment.TAG so that refreshCarousel can find it again
        // after login.
        fragmentTransaction.add(R.id.container, otpFragment, OtpFragment.TAG );
        fragmentTransaction.commit();
    }
    /**
     * primaryButtonAction 3 is the code that onButtonClick maps to goToLogin.
     */
    public void showErrorMultiFragment() {
        DialogOptions options = new DialogOptions();
        options.background = 2131099677;
        options.image = 2131230959;
        options.title = 2131755781;

        options.subtitle = 2131755738;
        options.showToolbar = true;
        options.primaryButtonStyle = 5;
        options.primaryButtonText = 2131755328;
        options.primaryButtonAction = 3;

        options.showToolbar = true;
        final Fragment fragment = new MessageFragment();
        final Bundle fragExtras= new Bundle();
        fragExtras.putSerializable("MULTI_EXTRA", options);
        fragment.setArguments(fragExtras);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, null);
        // commitAllowingStateLoss lets this run from async callbacks after the state has been
        // saved, without an IllegalStateException, at the cost of the transaction being lost if
        // the activity is recreated.
        transaction.commitAllowingStateLoss();
    }
    public void showCertErrorFragment() {
        DialogOptions options = new DialogOptions();
        options.background = 2131099677;
        options.showToolbar = true;
        options.image = 2131230947;
        options.title = 2131755796;
        options.toolbarTitle = 2131756035;
        options.subtitle = 2131756033;
        options.primaryButtonStyle = 3;
        options.primaryButtonText = 2131755343;
        // Code 33 is the onButtonClick case that clears cookies and opens the OTP-based SH3
        // deactivation screen.
        options.primaryButtonAction = 33;
        options.dismissResult = 33;

        showMultiFragment(options);
    }
    public void refreshCarousel() {
        final OtpFragment carousel = (OtpFragment) getSupportFragmentManager().findFragmentByTag(OtpFragment.TAG);
        // The OTP fragment is absent on the external-token path, where it was never added, so
        // nothing happens there.
        if (carousel != null) {
            carousel.showUserName();
        } 
    }
    public void showMultiFragment(DialogOptions pOptions) {
        final Fragment fragment = new DualButtonFragment();
        final Bundle fragExtras= new Bundle();
        fragExtras.putSerializable("MULTI_EXTRA", pOptions); 
        fragment.setArguments(fragExtras);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, null);
        transaction.commitAllowingStateLoss();
    }
    @Override
    public void onButtonClick(int pOperation) {
        // Codes: 2 dials the support number from resources, 33 goes to SH3 deactivation, 3 goes to
        // login, and 0 and any other value go home.
        switch (pOperation) {
            case 2:
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getResources().getString(2131755455)));
                startActivity(intent);
                break;
            case 33:
                SharedCookieJar.getInstance().clearCookies();
                startActivity(new Intent(getBaseContext(), DeactivateSH3ByOTPAct.class));
                finish();
                break;
            case 0:
                goToHome();
                break;
            case 3:
                goToLogin();
                break;
            default:
                goToHome();
                break;
        }
    }
    @Override
    public void onResendRequested() {
        // A resend repeats the whole login, with a new random password.
        performLogin();
    }
    public void goToHome() {
        startActivity(new Intent(this, HomeAct.class));
        finish();
    }
    @Override
    public void onBackRequested() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The positive button only closes the dialog; the negative one shows a notice dialog and
        // returns to login.
        builder.setMessage(2131755721).setPositiveButton(2131755343, (dialog, which) -> {
        }).setNegativeButton(2131755339, (dialog, which) -> {
            // The tracking event is sent before going back to login.
            AppUtils.sendTrackingEvent(getString(2131755106), getString(2131755107), getString(2131755288));
            goToLogin();
        });
        builder.setTitle(2131756056);
        builder.create().show();
    }
}
