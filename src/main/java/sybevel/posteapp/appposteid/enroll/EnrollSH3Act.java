/*
 * Runs the "sh2Login" enrollment, using an optional registration token that arrives in the intent
 * and survives state saves. A PIN or password reaches sendSh3EnrollRequest, which builds an i
 * request and runs Sh3EnrollTask unless AppState.enrollmentCompleted is already set. On "0", the
 * task persists a completion flag, clears a ready certificate, re-requests "quaterenTransaction"
 * on a separate thread and shows the success page. Error codes map to their own screens.
 * registrationToken is the state shared across these steps: PIN-ERR-1 stores a token from the
 * result for the retry, while success or a null result resets it to "".
 */
package sybevel.posteapp.appposteid.enroll;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.Random;

import org.syroto.mobile.android.secureholder.d.i;
import org.syroto.mobile.android.secureholder.d.l;
import org.syroto.mobile.android.secureholder.e.g;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.multiuse.MultiUseConfig;
import sybevel.posteapp.appposteid.restclient.ServerConfig;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;
import sybevel.posteapp.appposteid.utils.AppState;

public class EnrollSH3Act extends EnrollCommonAct {

    private final static String LOG_TAG = "EnrollSH3Act";
    /**
     * An empty value means the request falls back to AppState.deviceToken.
     */
    private String registrationToken = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing extra keeps the empty default.
        final String token = getIntent().getStringExtra("SH3_EXTERNAL_REG_TOKEN_KEY");
        if (token != null) {
            registrationToken = token;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // If the key is absent this can store null; sendSh3EnrollRequest treats null like empty.
        registrationToken = savedInstanceState.getString("SH3_REG_TOKEN_KEY");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SH3_REG_TOKEN_KEY", registrationToken);
    }

    @Override
    public final void showEnrollFragment() {
        final EnrollFragment fragment = new EnrollFragment();
        final Bundle args = new Bundle();
        // A fresh Bundle holds only this flag, so none of the intent's extras reach the fragment.
        args.putBoolean("IS_SH3_ENROLLMENT_KEY", true);
        fragment.setArguments(args);
        final android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
        manager.a().a(fragment).c();
    }

    @Override
    public final void onEnrollWithCode(final String code) {
        // The code argument is not used, and an empty pin is sent in its place.
        sendSh3EnrollRequest("");
    }

    @Override
    public final void onEnrollWithPin(final String pin) {
        sendSh3EnrollRequest(pin);
    }

    @Override
    public void retryEnroll(final String password) {
        // A retry takes the same path as a fresh PIN, including the registrationToken fallback.
        sendSh3EnrollRequest(password);
    }

    private void sendSh3EnrollRequest(final String pin) {
        final AppState applicationState = AppState.getInstance();
        // This guard checks enrollmentCompleted, whereas EnrollAct checks certificateReady.
        if (!applicationState.enrollmentCompleted) {
            showLoading(true);
            // For example, after a PIN-ERR-1 stores token T, the retry sends T; once the token is
            // reset to "", AppState.deviceToken is sent again.
            final String deviceToken = registrationToken == null || "".equals(registrationToken) ? applicationState.deviceToken : registrationToken;
            final SharedPreferences preferences = getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
            final String userShKey = preferences.getString("CERT_USER_SH_KEY", "");
            final i request = new i();
            request.b(userShKey);
            request.d("main-" + new Random().nextInt());
            request.c(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
            request.f(deviceToken);
            request.a("sh2Login");
            // Unlike EnrollAct, the pin is passed through as given, with no null-to-empty step.
            request.e(pin);
            new Sh3EnrollTask().execute(request);
        } else {
            onAlreadyEnrolled();
        }
    }


    /**
     * Post Enroll Flow
     */

    final class Sh3EnrollTask extends AsyncTask<i, Void, g> {

        @Override
        protected final g doInBackground(final i... params) {
            final i request = params[0];
            g result = null;
            try {
                final org.syroto.mobile.android.secureholder.a_2 secureHolder = org.syroto.mobile.android.secureholder.a_2.a(getApplicationContext());
                result = secureHolder.a(request);
            } catch (final Exception e) {
                // a null result is handled in onPostExecute
            }
            return result;
        }

        @Override
        protected final void onPostExecute(final g result) {
            super.onPostExecute(result);
            // The loader is hidden before any branch, so every outcome, null included, removes it.
            showLoading(false);
            if (result != null) {
                Log.i(LOG_TAG, "sca register result status: " + result.b());
                if ("0".equals(result.b())) {
                    // Reset so that any later request uses AppState.deviceToken again.
                    registrationToken = "";
                    onEnrollmentCompleted();
                    try {
                        final SharedPreferences preferences = getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the flag is stored before the success
                        // page appears.
                        preferences.edit().putBoolean("SH3_ENROLLMENT_COMPLETED", true).commit();
                        AppState.getInstance().enrollmentCompleted = true;

                        // An existing certificateReady flag is cleared, and a request for
                        // "quaterenTransaction" is sent on a thread of its own; its failure is only
                        // logged. If anything else in this block throws, the success page is skipped.
                        if (AppState.getInstance().certificateReady) {
                            // The flag is cleared here, before the background request starts,
                            // whatever that request returns.
                            AppState.getInstance().certificateReady = false;

                            final String userShKey = preferences.getString("CERT_USER_SH_KEY", "");
                            final org.syroto.mobile.android.secureholder.c.b_2 kbaProvider = AnalyticsTracker.getKbaProvider(EnrollSH3Act.this);
                            final org.syroto.mobile.android.secureholder.a_2 secureHolder = org.syroto.mobile.android.secureholder.a_2.a(EnrollSH3Act.this);
                            final l request = new l();
                            request.b(userShKey);
                            request.d("main-" + new Random().nextInt());
                            request.c(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
                            request.f("quaterenTransaction");
                            request.a(kbaProvider);
                            // The thread is not tied to the activity's lifecycle, and its result
                            // is discarded.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        secureHolder.a(request);
                                    } catch (Exception e) {
                                        Log.i(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
                                    }
                                }
                            }).start();
                        }

                        final MultiUseConfig successConfig = new MultiUseConfig();
                        successConfig.setBackgroundColor(R.color.giallo_poste);
                        successConfig.setImage(R.drawable.successo);
                        successConfig.setTitle(R.string.msg_posteid_attivato);
                        successConfig.setDescription(R.string.msg_desc_sh3_posteid_attivato);
                        successConfig.setButtonType(5);
                        successConfig.setButtonLabel(R.string.btn_label_close);
                        // Menu type 3 here, whereas EnrollAct's success page uses 0.
                        successConfig.setMenuType(3);
                        showResultPage(successConfig);

                        AnalyticsTracker.trackEvent(getString(R.string.ENR04), getString(R.string.ENR04v), getString(R.string.EVENT), "", getString(R.string.ENR04_CONVv));
                    } catch (Exception e) {
                        // An exception anywhere in the block above lands here, after the flag may
                        // already be saved.
                        Log.i(LOG_TAG, String.valueOf(e.getLocalizedMessage()));
                    }
                } else {
                    // These comparisons are case-sensitive, unlike the QUATEREN checks in
                    // EnrollAct.
                    if (result.c().equals("PIN-ERR-1")) {
                        // The token from f() of the result is kept for the next attempt, and the
                        // form is shown again to collect the PIN.
                        registrationToken = result.f();
                        showEnrollFragment();
                    } else if (result.c().equals("DEVICE-ERR-2")) {
                        showDeviceError();
                    } else if (result.c().equals("CERT-ERR-2")) {
                        // CERT-ERR-2 shows a blocked page whose button and menu both use type 33.
                        final MultiUseConfig errorConfig = new MultiUseConfig();
                        errorConfig.setBackgroundColor(R.color.background_grey_ec);
                        errorConfig.setToolbarVisible(true);
                        errorConfig.setImage(R.drawable.illu_attivazione_non_compl_chiave);
                        errorConfig.setTitle(R.string.msg_posteid_bloccato);
                        errorConfig.setToolbarTitle(R.string.sh3_title_sblocca_pid);
                        errorConfig.setDescription(R.string.sh3_msg_desc_posteid_bloccato);
                        errorConfig.setButtonType(3);
                        errorConfig.setButtonLabel(R.string.btn_label_prosegui);
                        errorConfig.setMenuType(33);
                        errorConfig.setActionType(33);
                        showResultPage(errorConfig);
                    } else {
                        showGenericError();
                    }
                }
            } else {
                // A failed or empty call drops any stored token before the generic error is shown.
                registrationToken = "";
                showGenericError();
            }
        }

    }
}
