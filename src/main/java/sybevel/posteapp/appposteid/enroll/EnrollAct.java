/*
 * Runs enrollment for the "quaterenTransaction" key and the steps that follow it. A PIN or a code
 * goes to sendEnrollRequest, which builds an i request and hands it to EnrollTask. The task calls
 * the secure holder off the main thread and routes its g result to onGetQuaterenCertificateResult
 * or onCreateQuaterenCertificateResult. A "0" from either handler sets AppState.certificateReady
 * and calls completeActivation. completeActivation starts a ChallengeTask, whose success posts an
 * update-device call through UpdateDeviceCallback, and without waiting it shows the success page
 * or resumes migration.
 */
package sybevel.posteapp.appposteid.enroll;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.HashMap;
import java.util.Random;

import org.syroto.mobile.android.secureholder.d.i;
import org.syroto.mobile.android.secureholder.d.o;
import org.syroto.mobile.android.secureholder.e.g;
import org.syroto.mobile.android.secureholder.e.l;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.migration.MigrationFlow;
import sybevel.posteapp.appposteid.models.BaseJODResponse;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.settings.UpdateDeviceBody;
import sybevel.posteapp.appposteid.multiuse.MultiUseConfig;
import sybevel.posteapp.appposteid.restclient.IActionsPosteID;
import sybevel.posteapp.appposteid.restclient.RetrofitFactory;
import sybevel.posteapp.appposteid.restclient.ServerConfig;
import sybevel.posteapp.appposteid.settings.UnlockWithPukAct;
import sybevel.posteapp.appposteid.tasks.ChallengeCallback;
import sybevel.posteapp.appposteid.tasks.ChallengeTask;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;
import sybevel.posteapp.appposteid.utils.AppState;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Enrollment screen for the "quaterenTransaction" key. It enrolls only while
 * AppState.certificateReady is false. Once a certificate is ready, it fetches a challenge and
 * sends an update-device request that carries a value from the challenge response.
 */
public class EnrollAct extends EnrollCommonAct {

    /**
     * Package-private so that UpdateDeviceCallback logs under the same tag.
     */
    static final String LOG_TAG = "EnrollAct";


    @Override
    public final void showEnrollFragment() {
        final EnrollFragment fragment = new EnrollFragment();
        // The activity's own intent extras become the fragment arguments, whereas EnrollSH3Act
        // builds a fresh Bundle instead.
        fragment.setArguments(getIntent().getExtras());
        final android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
        manager.a().a(fragment).c();
    }

    @Override
    public final void onEnrollWithCode(final String code) {
        // Codes and PINs take the same path, so the form's two entry points behave alike here.
        sendEnrollRequest(code);
    }

    @Override
    public final void onEnrollWithPin(final String pin) {
        sendEnrollRequest(pin);
    }

    private void sendEnrollRequest(final String enrollmentSecret) {
        final AppState applicationState = AppState.getInstance();
        // When certificateReady is already true, no request is sent and onAlreadyEnrolled decides
        // what to show.
        if (!applicationState.certificateReady) {
            // The loader shown here is hidden only by the result handlers, and each of their
            // branches hides it first.
            showLoading(true);
            final SharedPreferences preferences = getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
            // A missing preference yields an empty key rather than null.
            final String userShKey = preferences.getString("CERT_USER_SH_KEY", "");
            final org.syroto.mobile.android.secureholder.c.b_2 kbaProvider = AnalyticsTracker.getKbaProvider(this);
            final i request = new i();
            request.b(userShKey);
            // nextInt can be negative, so for example -42 gives "main--42"; the value is random,
            // with no check that it is unique.
            request.d("main-" + new Random().nextInt());
            request.c(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
            request.f(applicationState.deviceToken);
            request.a("quaterenTransaction");
            request.a(kbaProvider);
            // Both null and empty secrets collapse to "", so e never receives null.
            if (enrollmentSecret != null && enrollmentSecret.length() > 0) {
                request.e(enrollmentSecret);
            } else {
                request.e("");
            }
            // The request runs on AsyncTask's background thread, and onPostExecute brings the
            // result back to the main thread.
            new EnrollTask().execute(request);
        } else {
            onAlreadyEnrolled();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onBackNavigation();
    }


    /**
     * Post Enroll Flow */

    final class EnrollTask extends AsyncTask<i, Void, g> {

        /**
         * Kept from doInBackground so that onPostExecute can pick which result handler to call.
         */
        private i request;

        @Override
        protected final g doInBackground(final i... params) {
            request = params[0];
            g result = null;
            try {
                final org.syroto.mobile.android.secureholder.a_2 secureHolder = org.syroto.mobile.android.secureholder.a_2.a(getApplicationContext());
                // Any exception thrown here leaves result null, which both handlers turn into the
                // generic error.
                result = secureHolder.a(request);
            } catch (final Exception e) {
                // a null result is handled by the result callbacks
            }
            return result;
        }

        @Override
        protected final void onPostExecute(final g result) {
            super.onPostExecute(result);
            // A null or empty value from f() on the request routes to the get handler; any other
            // value routes to the create handler.
            if (request.f() == null || "".equals(request.f())) {
                onGetQuaterenCertificateResult(result);
            } else {
                onCreateQuaterenCertificateResult(result);
            }
        }

    }

    /**
     * Status "0" marks the certificate ready and completes activation. Status "1" with QUATEREN-2
     * shows the device error. Every other outcome, null included, shows the generic error.
     */
    public final void onCreateQuaterenCertificateResult(final g result) {
        // Hidden before branching, so no outcome leaves the loader on screen.
        showLoading(false);
        if (result != null) {
            Log.i(LOG_TAG, "onPostCreateQuaterenCertificate ESITO OPERAZIONE : " + result.b());
            if ("0".equals(result.b())) {
                AppState.getInstance().certificateReady = true;
                completeActivation();
            } else if ("1".equals(result.b())) {
                // The QUATEREN-2 match ignores case, so "quateren-2" also shows the device error.
                if (result.c().equalsIgnoreCase("QUATEREN-2")) {
                    showDeviceError();
                } else {
                    showGenericError();
                }
            } else {
                Log.i(LOG_TAG, "onPostCreateQuaterenCertificate Errore Quateren : " + result.d());
                showGenericError();
            }
        } else {
            showGenericError();
        }
    }

    /**
     * Only status "1" with codes QUATEREN-0 to QUATEREN-4 gets its own screen. A null result hides
     * the loader and shows the generic error.
     */
    public final void onGetQuaterenCertificateResult(final g result) {
        showLoading(false);
        if (result != null) {
            Log.i(LOG_TAG, "onPostGetQuaterenCertificate: " + result.c() + " " + result.b() + " " + result
                    .d());
            // Same success path as the create handler: the flag is set before completeActivation
            // runs.
            if ("0".equals(result.b())) {
                AppState.getInstance().certificateReady = true;
                completeActivation();
            } else if ("1".equals(result.b())) {
                if (result.c().equalsIgnoreCase("QUATEREN-0")) {
                    // QUATEREN-0 sends the user back to the enroll form.
                    showEnrollFragment();
                } else if (result.c().equalsIgnoreCase("QUATEREN-3")) {
                    final AlertDialog.Builder errorAlert = new AlertDialog.Builder(this);
                    errorAlert.b(R.string.msg_posteid_error_retry_no_pass);
                    // The "Riprova" button uses RetryDialogListener, whose click takes no further
                    // action.
                    errorAlert.a("Riprova", new RetryDialogListener(this));
                    errorAlert.a(R.string.title_avviso);
                    errorAlert.a().show();
                } else if (result.c().equalsIgnoreCase("QUATEREN-4")) {
                    // QUATEREN-4 moves the user to UnlockWithPukAct with the unlock-fragment extra
                    // set to true.
                    final Intent intent = new Intent(EnrollAct.this, UnlockWithPukAct.class);
                    intent.putExtra("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY", true);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack; the tracking calls below
                    // still run after finish.
                    finish();

                    // Adobe Blo01
                    AnalyticsTracker.trackState(getString(R.string.BLO01), getString(R.string.BLO01v), new HashMap<>());
                    AnalyticsTracker.trackAdobeState(getString(R.string.BLO01), getString(R.string.BLO01v), getString(R.string.adobe_group_altro));
                } else if (result.c().equalsIgnoreCase("QUATEREN-1")) {
                    // QUATEREN-1 shows a grey result page with a close button instead of an error
                    // dialog.
                    final MultiUseConfig config = new MultiUseConfig();
                    config.setBackgroundColor(R.color.background_grey_ec);
                    config.setImage(R.drawable.illu_errore_generico);
                    config.setTitle(R.string.msg_max_download_reached);
                    config.setDescription(R.string.msg_desc_max_download_reached);
                    config.setButtonType(5);
                    config.setButtonLabel(R.string.btn_label_close);
                    config.setMenuType(3);
                    showResultPage(config);
                } else {
                    // Any other code that comes with a "1" falls back to the generic error.
                    showGenericError();
                }
            } else {
                showGenericError();
            }
        } else {
            showGenericError();
        }

    }


    /**
     * Reached only after a "0" result. It queues the challenge and then completes enrollment at
     * once on the UI side.
     */
    private void completeActivation() {

        // get challenge
        final SharedPreferences preferences = getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
        final String userShKey = preferences.getString("CERT_USER_SH_KEY", "");
        // The challenge request reuses the stored key, the same endpoint and a fresh "main-" id,
        // but it carries no device token.
        final o request = new o();
        request.b(userShKey);
        request.c(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
        request.d("main-" + new Random().nextInt());
        final ChallengeTask challengeTask = new ChallengeTask(this, new ChallengeCallback() {
            @Override
            public final void onSuccess(final org.syroto.mobile.android.secureholder.e.b_2 response, final Object params) {
                // The loader is hidden again here because this callback can arrive after the
                // success page is already showing.
                showLoading(false);
                Log.i(LOG_TAG, " ESITO OPERAZIONE GetCHallenge : " + response.b());
                final l challengeResponse = (l) response;
                final EnrollAct act = EnrollAct.this;
                try {
                    final JODRequest jodRequest = new JODRequest();
                    final UpdateDeviceBody body = new UpdateDeviceBody();
                    body.setKuName("quaterenTransaction");
                    // The value from f() of the challenge response becomes the signature of the
                    // update-device body.
                    body.setShSignature(challengeResponse.f());
                    jodRequest.setBody(body);
                    RetrofitFactory.init(act);
                    final IActionsPosteID actions = RetrofitFactory.createService(ServerConfig.getInstance().getBaseUrl(), IActionsPosteID.class, GsonConverterFactory.create(), true);
                    final String saiSecret = AnalyticsTracker.getSaiSecret(act);
                    final Call<BaseJODResponse> callUpdateToken = actions.doUpdateFavouriteDevice(saiSecret, jodRequest);
                    // The activity is passed twice, once as the EnrollAct and once as the progress
                    // host that ApiCallback expects.
                    callUpdateToken.enqueue(new UpdateDeviceCallback(act, act));

                } catch (final Exception ex) {
                    // A failure while building or queuing the call is only logged, and the user
                    // sees no error.
                    Log.i(LOG_TAG, "ERRORE UPDATE DEVICE " + ex.getLocalizedMessage());
                }
            }

            @Override
            public final void onFailure(final String message) {
                // A challenge failure only hides the loader, and enrollment is still reported
                // complete.
                showLoading(false);
            }
        });
        // execute returns at once, so the lines below run before the challenge finishes and never
        // depend on its outcome.
        challengeTask.execute(request);
        onEnrollmentCompleted();
        // During a migration the success page and the tracking are skipped.
        if (!AppState.getInstance().migrating) {
            final MultiUseConfig successConfig = new MultiUseConfig();
            successConfig.setBackgroundColor(R.color.giallo_poste);
            successConfig.setImage(R.drawable.successo);
            successConfig.setTitle(R.string.msg_posteid_attivato);
            successConfig.setDescription(R.string.msg_desc_posteid_attivato);
            successConfig.setButtonType(5);
            successConfig.setButtonLabel(R.string.btn_label_close);
            successConfig.setMenuType(0);
            showResultPage(successConfig);

            // The conversion event is sent only on a non-migration completion.
            AnalyticsTracker.trackEvent(getString(R.string.ENR04), getString(R.string.ENR04v), getString(R.string.EVENT), "", getString(R.string.ENR04_CONVv));

            // Adobe
            AnalyticsTracker.trackAdobeAction(getString(R.string.ENR04), getString(R.string.ENR04v), getString(R.string.adobe_group_enrollment));
            AnalyticsTracker.trackAdobeConversion(getString(R.string.ENR04_A), getString(R.string.ENR04_CONVv), getString(R.string.adobe_group_enrollment));
        } else {
            // The flag is cleared before the flow starts, so a later completion shows the normal
            // success page.
            AppState.getInstance().migrating = false;
            new MigrationFlow(this, false, false).start();
        }
    }


}
