package sybevel.posteapp.appposteid.migration;

import a.l;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import it.melvetor.logincontentprovider.provider.LoginContentProvider;

import java.util.HashMap;
import java.util.Random;

import org.syroto.mobile.android.secureholder.d.m;
import org.syroto.mobile.android.secureholder.e.j;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.enroll.EnrollSH3Act;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.arcotmigration.QuaterenMigrationReq;
import sybevel.posteapp.appposteid.models.arcotmigration.QuaterenMigrationRes;
import sybevel.posteapp.appposteid.multiuse.MultiUseConfig;
import sybevel.posteapp.appposteid.multiuse.MultiUseFragment;
import sybevel.posteapp.appposteid.restclient.IActionsPosteID;
import sybevel.posteapp.appposteid.restclient.RetrofitFactory;
import sybevel.posteapp.appposteid.restclient.ServerConfig;
import sybevel.posteapp.appposteid.restclient.SessionManager;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Migrates an old PosteID in steps: intro screen, old code entry, secure-holder login, then the
 * server migration call that leads into enrollment.
 */
public class MigrationAct extends NoMenuAct implements InsertOldPIDFragment.InsertOldPIDCallback, MultiUseFragment.ActionListener, MultiUseFragment.MultiUseActionListener {

    static final String TAG = "MigrationAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags are set before super.onCreate, so the base setup there already sees them.
        backable = true;
        showToolbar = true;

        super.onCreate(savedInstanceState);

        toolbar.setTitleText(R.string.mig_title_aggiorna_posteid);

        MultiUseConfig config = new MultiUseConfig();
        config.setTitleVisible(true);
        config.setTitle(R.string.mig_title_aggiorna_posteid);
        config.setBackgroundColor(R.color.background_grey_ec);
        config.setImage(R.drawable.illu_attivazione_non_compl_chiave);
        config.setSubtitle(R.string.mig_subtitle_aggiorna_posteid);
        config.setInfo(R.string.mig_info_aggiorna_posteid);
        config.setLayoutType(3);
        config.setButtonLabel(R.string.btn_label_prosegui);
        config.setButtonContentDescription(R.string.mig_content_description_btn_prosegui);
        // 880 and 881 are the codes that onActionSelected receives back from the intro fragment's
        // buttons.
        config.setButtonAction(880);
        config.setCancelAction(881);

        MultiUseFragment muf = new MultiUseFragment();
        Bundle extras = new Bundle();
        extras.putSerializable("MULTI_EXTRA", config);
        muf.setArguments(extras);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().a();
        fragmentTransaction.a(muf).a(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).c();
    }

    @Override
    public final void onActionSelected(int action) {
        switch (action) {
            case 880:
                showPidInsertFragment();
                break;
            case 881:
            // 889 is handled the same as the cancel action.
            case 889:
                logoutAndOpenLogin();
                break;
        }
    }

    final void showPidInsertFragment() {

        getSupportFragmentManager().d();

        InsertOldPIDFragment posteIDFragment;
        // check if the device version is compatible with fingerprints
        if (Build.VERSION.SDK_INT >= 23) {
            // API 23 is the first level with the platform fingerprint API; older devices get the
            // plain form.
            posteIDFragment = new InsertOldPIDMarshmallowFragment();
        } else {
            posteIDFragment = new InsertOldPIDFragment();
        }

        // The activity's own extras, possibly null, become the fragment's arguments.
        posteIDFragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().a();
        transaction.a(posteIDFragment).b();
    }

    private void logoutAndOpenLogin() {
        SessionManager.getInstance().clearSession();
        Intent resultIntent = new Intent(this, LoginAct.class);
        // NEW_TASK together with CLEAR_TASK empties the task, so Back cannot return to the
        // migration screens.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(resultIntent);
        finish();
    }

    @Override
    public final void onLogoutRequested() {
        logoutAndOpenLogin();
    }

    @Override
    public final void onUseFallback() {
        // The fallback always uses the plain form, even on API 23 and up, so fingerprint is not
        // offered again.
        final InsertOldPIDFragment fragment = new InsertOldPIDFragment();
        fragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().a();
        transaction.a(fragment).b();
    }

    /**
     * Maps a server reason to a screen. QUATEREN-3 offers a retry that reopens the code form, QUATEREN-4
     * sends the user to login to unlock, and null or any other reason shows the generic
     * retry/interrupt dialog.
     */
    final void showLoginError(String errorReason) {
        //Stop progress layer for inputs
        showProgress(false);

        if (errorReason != null) {

            if ("QUATEREN-3".equals(errorReason)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // This uses the support AlertDialog, while the generic dialog below uses the
                // framework one.
                builder.b(R.string.msg_posteid_error_retry_short).c(R.string.btn_label_retry, new MigrationAct$4(this));
                builder.a(R.string.title_avviso);

                AlertDialog alert = builder.a();

                // invio Errore Analytics
                AnalyticsTracker.trackError(getString(R.string.ERR05_b), getString(R.string.ERR05_bv), new HashMap<>());


                alert.show();
                return;

            }
            if ("QUATEREN-4".equals(errorReason)) {
                Intent resultIntent = new Intent(MigrationAct.this, LoginAct.class);
                // The unlock flag is passed to LoginAct; the session is not cleared on this path.
                resultIntent.putExtra("USER_NEED_TO_UNLOCK", true);
                startActivity(resultIntent);
                finish();
                return;
            }

        }

        // Retry only dismisses; Interrupt clears the session and opens login without the
        // clear-task flags.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_alert_login_generic_error)
                .setPositiveButton(R.string.title_riprova, new MigrationAct$3(this))
                .setNegativeButton(R.string.btn_label_interrompi, new MigrationAct$2(this));
        builder.setTitle(R.string.title_avviso);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public final void onStepChanged(int currentStep) {
        toolbar.setTitleText(R.string.mig_title_aggiorna_posteid);
        toolbar.hideBackButton();
        toolbar.hideCloseButton();
        toolbar.setBackgroundColor(R.color.giallo_poste);
    }

    @Override
    public final void onPidConfirmed(String enteredPid) {

        //Start progress layer for inputs
        showProgress(true);

        SharedPreferences certificatePref;
        certificatePref = getSharedPreferences("cert_preferences", MODE_PRIVATE);
        String sharedKeyPrivate = certificatePref.getString("CERT_USER_SH_KEY", "");

        org.syroto.mobile.android.secureholder.c.b_2 posteIDCryptoHelper = AnalyticsTracker.getCryptoHelper((Context) MigrationAct.this);

        m replyIntent = new m();
        replyIntent.c(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
        // The request id is "main-" plus a random int, which can be negative, e.g. "main--42".
        replyIntent.d("main-" + new Random().nextInt());

        replyIntent.b(sharedKeyPrivate);
        replyIntent.a("quaterenLogin");
        replyIntent.e(enteredPid);
        replyIntent.a(posteIDCryptoHelper);

        m[] array = {replyIntent};
        // The secure-holder request runs on a background thread; its result is handled on the main
        // thread in onPostExecute.
        new SecureHolderTask().execute(array);
    }

    /**
     * Sends the signature and the session's SSO token to the migration endpoint. Any exception
     * while building or queuing the call shows the generic error.
     */
    final void startQuaterenMigration(String kuSignature) {
        try {
            showProgress(true);

            QuaterenMigrationReq quaterenMigrationReq = new QuaterenMigrationReq();
            quaterenMigrationReq.setRealmName("spid");

            JODRequest jodEnrollmentRequest = new JODRequest();
            // Same form as the secure-holder id, e.g. "main-17" or "main--42".
            jodEnrollmentRequest.getHeader().setClientid("main-" + new Random().nextInt());

            // the JODSESSIONPI session cookie, when present, is sent as SSO token
            String ssoToken = "";
            l sessionCookie = SessionManager.getInstance().getCookie("JODSESSIONPI");
            if (sessionCookie != null)
                ssoToken = sessionCookie.b;

            quaterenMigrationReq.setSsoToken(ssoToken);
            quaterenMigrationReq.setKuSignature(kuSignature);

            jodEnrollmentRequest.setBody(quaterenMigrationReq);

            // The factory is initialised with this activity before the service is created.
            RetrofitFactory.init(MigrationAct.this);

            IActionsPosteID posteIDService = RetrofitFactory.createService(ServerConfig.getInstance().getBaseUrl(), IActionsPosteID.class, GsonConverterFactory.create(), true);

            retrofit2.Call<QuaterenMigrationRes> loginMigrationCall = posteIDService.doQuaterenMigration(AnalyticsTracker.getClientHeader((Context) MigrationAct.this), jodEnrollmentRequest);
            // The activity serves as both the callback's target and its progress host.
            loginMigrationCall.enqueue(new MigrationAct$1(MigrationAct.this, MigrationAct.this));
        } catch (Exception ex) {
            //mostrare messaggio generico
            showLoginError(null);
        }
    }

    /**
     * Records a logged-in state; any failure here is caught, so enrollment still opens.
     */
    final void saveLoginState() {
        try {
            LoginContentProvider.Helper.insertLoginState(getApplicationContext(), true);
        } catch (Exception ex) {
            String err = ex.getLocalizedMessage();
        }
    }

    /**
     * Hides progress, passes the register token to enrollment and closes the migration screen.
     */
    final void openEnrollment(String registerToken) {
        showProgress(false);

        Intent resultIntent = new Intent(MigrationAct.this, EnrollSH3Act.class);
        resultIntent.putExtra("SH3_EXTERNAL_REG_TOKEN_KEY", registerToken);
        startActivity(resultIntent);
        finish();
    }

    /**
     * Runs the secure-holder login once for each confirmed code.
     */
    final class SecureHolderTask extends AsyncTask<m, Void, j> {

        @Override
        protected final j doInBackground(m... params) {
            return requestSecureHolder(params);
        }

        @Override
        protected final void onPostExecute(j output) {
            super.onPostExecute(output);

            //Stop progress layer for inputs
            showProgress(false);
            if (output != null) {

                // Only a result code of "0" continues to migration; any other code shows the
                // generic error.
                if ("0".equals(output.b())) {
                    startQuaterenMigration(output.e());
                } else {
                    //mostrare messaggio generico
                    showLoginError(null);
                }

            } else {
                //mostrare messaggio generico
                showLoginError(null);
            }

        }

        private j requestSecureHolder(m... params) {
            j result = null;
            try {
                // Only the first request in params is sent. Any exception becomes a null result,
                // which onPostExecute turns into the generic error.
                result = org.syroto.mobile.android.secureholder.a_2.a(MigrationAct.this).a(params[0]);
            } catch (Exception e) {
                // a failed request is reported as a null result
            }
            return result;
        }
    }
}
