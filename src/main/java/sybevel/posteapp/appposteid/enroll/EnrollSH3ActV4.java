/*
 * Concrete SH3 enrollment. It takes a registration token from the starting intent or the saved
 * state, falling back to AppState.lastError when none is held. A PIN from the password screen, or
 * an empty one from a retry, goes to enrollWithPin, which runs ScaLibrary.registerApp in an
 * AsyncTask. On code 0 it records completion and shows a success screen. On any other code it
 * shows the password screen again and then an error screen chosen by the result name. Once
 * AppState.dialogShown is set, later enrollment attempts go home instead of registering.
 */
package sybevel.posteapp.appposteid.enroll;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import sybevel.posteapp.appposteid.R;

import sca.client.ScaLibrary;

import app.auth.device.BaseDeviceInfo;

import app.support.AppState;
import app.support.AppUtils;

import app.fragment.PasswordFragment;
import app.ui.dialog.DialogOptions;
import sca.client.request.RegisterRequest;

public class EnrollSH3ActV4 extends EnrollCommonAct {

    public static final String TAG2 = EnrollSH3ActV4.class.getSimpleName();
    public String registerToken = "";

    /**
     * The completion flag is committed synchronously to cert_preferences. Setting dialogShown
     * makes any later enrollWithPin call go straight home. The success screen's action 3 leads to
     * goToLogin.
     */
    public final void finishEnrollment() {
        try {
            SharedPreferences sharedPref = getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
            sharedPref.edit()
                    .putBoolean("SH3_ENROLLMENT_COMPLETED", true)
                    .commit();
            AppState.getInstance().dialogShown = true;
            AppState.getInstance().message     = "";
            AppUtils.saveLastLoginTime(this);
            AppUtils.sendTrackingEvent(getString(2131755108), getString(2131755116), getString(2131755288));

            DialogOptions multiObj = new DialogOptions();
            multiObj.background = 2131099734;
            multiObj.image = 2131231034;
            multiObj.title = 2131755795;

            multiObj.subtitle = 2131755747;
            multiObj.primaryButtonStyle = 5;
            multiObj.primaryButtonText = 2131755328;
            multiObj.primaryButtonAction = 3;
            showMultiFragment(multiObj);

        } catch (Exception e) {
            String logMessage = "" + e.getMessage();
        }
    }

    @Override
    public void onPasswordConfirmed(String password) {
        enrollWithPin( password);
    }
    @Override
    public void retryEnroll(String password) {
        // Enrollment is retried with the given password as PIN.
        enrollWithPin(password);
    }
    public void enrollWithPin(String pin) {
        AppState           appState        = AppState.getInstance();
        if (!appState.dialogShown) {
            showProgress(true);
            String registerTokenToSend = this.registerToken;
            // A null or empty token, for example after a successful registration cleared it, is
            // replaced by AppState.lastError.
            if ((this.registerToken == null) || ("".equals(this.registerToken))) {
                registerTokenToSend = appState.lastError;
            }
            RegisterRequest registerRequest = new RegisterRequest();
            registerRequest.userPin       = pin;
            registerRequest.registerToken = registerTokenToSend;
            // registerApp runs on the AsyncTask background thread, and progress stays visible
            // until onPostExecute.
            new EnrollTask().execute(registerRequest);
        } else {
            goToHome();    
        }
    }
    @Override
    public void onRetryRequested() {
        final Fragment fragment = new PasswordFragment();
        final Bundle fragExtras= new Bundle();
        fragExtras.putBoolean("IS_SH3_ENROLLMENT_KEY", true);
        fragment.setArguments(fragExtras);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, null);
        transaction.commitAllowingStateLoss();
    }
    @Override
    public void onCreate( Bundle savedInstanceState) {
        // Stored before super.onCreate, which, when this extra is present, goes straight to the
        // password screen instead of logging in.
        final String registerToken = getIntent().getStringExtra("SH3_EXTERNAL_REG_TOKEN_KEY");
        if (registerToken != null) {
            this.registerToken = registerToken;
        }

        super.onCreate(savedInstanceState);
    }
    @Override
    public void onRestoreInstanceState( Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This can restore null when nothing was saved. enrollWithPin treats null like empty and
        // falls back.
        registerToken = savedInstanceState.getString("SH3_REG_TOKEN_KEY");
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SH3_REG_TOKEN_KEY", registerToken);
    }

    public class EnrollTask extends AsyncTask<RegisterRequest, Void, BaseDeviceInfo> 
    {
        @Override
        public   BaseDeviceInfo  doInBackground(RegisterRequest... registerRequests) {
            BaseDeviceInfo result = null;
            try {
                // Only the first request is used. A throwing registerApp leaves result null, which
                // onPostExecute handles as a generic error.
                final RegisterRequest registerRequest = registerRequests[0];
                String logMessage = "Enrolling SH3 with" +
                        " RegisterToken[" + registerRequest.registerToken + "]," +
                        " Pin[" + registerRequest.userPin + "]";
                result = ScaLibrary.getInstance(EnrollSH3ActV4.this).registerApp(registerRequest);                        
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(BaseDeviceInfo result)
        {
            super.onPostExecute(result);
            showProgress(false);

            if (result != null) {
                String logMessage = "sca register result status: " + result.code;
                switch (result.code)
                {
                    case 0:
                        // The token is cleared after it is used once, so any later attempt falls
                        // back to AppState.lastError.
                        registerToken = "";
                        disableCarousel();
                        finishEnrollment();
                        break;
                    default:
                        // The password screen is added first, so the error fragments added
                        // afterwards go into the same container above it. PIN-ERR-1 needs nothing
                        // beyond it.
                        onRetryRequested();
                        if ("PIN-ERR-1".equals(result.name)) {
                            // the password screen just shown is the one this error asks for
                        } else if (result.name.equals("DEVICE-ERR-2")) {
                            showErrorMultiFragment();    
                        } else if (result.name.equals("CERT-ERR-2")) {
                            showCertErrorFragment();
                        } else {
                            showErrorDialog();
                        }
                        break;
                }
            } else {
                // With no result the token is also cleared before the generic error dialog, which
                // leads back to login.
                registerToken = "";
                showErrorDialog();
            }
        }
    }
}
