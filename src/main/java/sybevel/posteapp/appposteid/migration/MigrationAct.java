/*
 * Runs the move from an old code to a new enrollment. onCreate shows an intro MultiUseFragment,
 * and its proceed button swaps in the code form, using the fingerprint variant on API 23 and
 * above. When the form confirms a code, onPidConfirmed sends it with the stored certificate key to
 * SecureHolder on an AsyncTask. A result code of "0" yields a token, which startQuaterenMigration
 * sends as kuSignature over Retrofit. MigrationAct$1 then either saves the login state and opens
 * enrollment or calls showLoginError. showProgress is turned on before each request and turned off
 * when its result arrives.
 */
package sybevel.posteapp.appposteid.migration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import it.melvetor.logincontentprovider.provider.LoginContentProvider;

import java.util.HashMap;
import java.util.Random;

import org.syroto.mobile.android.secureholder.holder.SecureHolder;
import org.syroto.mobile.android.secureholder.request.LoginRequest;
import org.syroto.mobile.android.secureholder.response.LoginResult;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.enroll.EnrollSH3ActV4;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.arcotmigration.QuaterenMigrationReq;
import sybevel.posteapp.appposteid.models.arcotmigration.QuaterenMigrationRes;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.support.AppUtils;
import app.ui.dialog.MultiUseArgs;
import app.ui.dialog.MultiUseFragment;
import sybevel.posteapp.appposteid.restclient.IActionsPosteID;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Acts as the listener for both the intro fragment's buttons and the code form's callbacks.
 */
public class MigrationAct extends NoMenuAct implements InsertOldPIDFragment.InsertOldPIDCallback, MultiUseFragment.MultiUseListener {

    static final String TAG = "MigrationAct";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base's toolbar stays shown and the back key closes the screen.
        super.onCreate(savedInstanceState);

        toolbar.setTitleText(R.string.mig_title_aggiorna_posteid);

        // Describes the intro screen: the toolbar, an illustration, a title and subtitle, and a
        // single primary button.
        MultiUseArgs config = new MultiUseArgs();
        config.hasToolbar = true;
        config.titleBarTextRes = R.string.mig_title_aggiorna_posteid;
        config.backgroundRes = R.color.background_grey_ec;
        config.imageRes = R.drawable.illu_attivazione_non_compl_chiave;
        config.titleRes = R.string.mig_subtitle_aggiorna_posteid;
        config.subtitleRes = R.string.mig_info_aggiorna_posteid;
        config.hasPrimary = true;
        config.primaryText = R.string.btn_label_prosegui;
        config.primaryDescRes = R.string.mig_content_description_btn_prosegui;
        // 880 is the code that onButtonClicked receives back from the intro fragment's button; 881
        // reaches onDismissed when it closes without a click.
        config.primaryTarget = 880;
        config.dismissCode = 881;

        MultiUseFragment muf = new MultiUseFragment();
        Bundle extras = new Bundle();
        // The config reaches the fragment as a Serializable argument under this key.
        extras.putSerializable("MULTIUSE_ULTIMATE_EXTRA", config);
        muf.setArguments(extras);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets the commit go ahead even after the activity's state has
        // been saved.
        fragmentTransaction.replace(R.id.container, muf).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
    }

    @Override
    public final void onButtonClicked(int action) {
        // 880 opens the code form, 881 and 889 log out, and any other code is ignored.
        switch (action) {
            case 880:
                showPidInsertFragment();
                break;
            case 881:
            case 889:
                logoutAndOpenLogin();
                break;
        }
    }

    final void showPidInsertFragment() {

        // Pops the top back-stack entry, if there is one, before the form replaces the container's
        // content.
        getSupportFragmentManager().popBackStack();

        InsertOldPIDFragment posteIDFragment;
        // check if the device version is compatible with fingerprints
        if (Build.VERSION.SDK_INT >= 23) {
            // The fingerprint variant needs API 23 (Marshmallow), where the platform's fingerprint
            // services first appear.
            posteIDFragment = new InsertOldPIDMarshmallowFragment();
        } else {
            posteIDFragment = new InsertOldPIDFragment();
        }

        // The activity's extras are forwarded as the form's arguments; this is null when the
        // intent has none.
        posteIDFragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, posteIDFragment).commit();
    }

    private void logoutAndOpenLogin() {
        // Clearing the cookies drops the session, including the JODSESSIONPI cookie that
        // startQuaterenMigration reads.
        SharedCookieJar.getInstance().clear();
        Intent resultIntent = new Intent(this, LoginAct.class);
        // These flags clear the task, so LoginAct becomes its root and back cannot return to the
        // migration.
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
        // The plain form has no fingerprint prompt; the fingerprint fragment asks for this through
        // onFingerprintEnabled.
        final InsertOldPIDFragment fragment = new InsertOldPIDFragment();
        fragment.setArguments(getIntent().getExtras());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment).commit();
    }

    /**
     * Maps a server reason to a screen. QUATEREN-3 offers a retry that reopens the code form, QUATEREN-4
     * sends the user to login to unlock, and null or any other reason shows the generic
     * retry/interrupt dialog.
     */
    final void showLoginError(String errorReason) {
        //Stop progress layer for inputs
        showProgress(false);

        // A null reason skips both specific cases and falls through to the generic dialog.
        if (errorReason != null) {

            if ("QUATEREN-3".equals(errorReason)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The retry button reopens the code form through MigrationAct$4 and
                // showPidInsertFragment.
                builder.setMessage(R.string.msg_posteid_error_retry_short).setNeutralButton(R.string.btn_label_retry, new MigrationAct$4(this));
                builder.setTitle(R.string.title_avviso);

                AlertDialog alert = builder.create();

                // invio Errore Analytics
                AppUtils.sendAnalyticsEvent(getString(R.string.ERR05_b), getString(R.string.ERR05_bv), null);


                alert.show();
                return;

            }
            if ("QUATEREN-4".equals(errorReason)) {
                Intent resultIntent = new Intent(MigrationAct.this, LoginAct.class);
                // This extra tells LoginAct that the account needs unlocking; this activity then
                // finishes.
                resultIntent.putExtra("USER_NEED_TO_UNLOCK", true);
                startActivity(resultIntent);
                finish();
                return;
            }

        }

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        // Retry (MigrationAct$3) only closes the dialog, and interrupt (MigrationAct$2) logs out.
        builder.setMessage(R.string.msg_alert_login_generic_error)
                .setPositiveButton(R.string.title_riprova, new MigrationAct$3(this))
                .setNegativeButton(R.string.btn_label_interrompi, new MigrationAct$2(this));
        builder.setTitle(R.string.title_avviso);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public final void onDismissed(int currentStep) {
        // Resets the toolbar after the intro fragment closes: the title, no back button, no right
        // items and the giallo_poste background.
        toolbar.setTitleText(R.string.mig_title_aggiorna_posteid);
        toolbar.showBackButton(false);
        toolbar.hideRightItems();
        toolbar.setBackgroundColor(R.color.giallo_poste);
    }

    @Override
    public final void onCheckChanged2(int target, boolean result) {
    }

    @Override
    public final void onPidConfirmed(String enteredPid) {

        //Start progress layer for inputs
        showProgress(true);

        SharedPreferences certificatePref;
        // The key falls back to "" when no certificate has been stored.
        certificatePref = getSharedPreferences("cert_preferences", MODE_PRIVATE);
        String sharedKeyPrivate = certificatePref.getString("CERT_USER_SH_KEY", "");

        LoginRequest replyIntent = new LoginRequest();
        replyIntent.setUrl(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
        // Random.nextInt() can be negative, so an id like "main--42" is possible.
        replyIntent.setRequestId("main-" + new Random().nextInt());

        replyIntent.setCertKey(sharedKeyPrivate);
        replyIntent.setOperation("quaterenLogin");
        // The code entered, or loaded by fingerprint, is sent as the PIN.
        replyIntent.setPin(enteredPid);

        // execute takes varargs; the task reads only params[0].
        LoginRequest[] array = {replyIntent};
        new SecureHolderTask().execute(array);
    }

    /**
     * kuSignature is the token returned by a successful SecureHolder login in SecureHolderTask.
     */
    final void startQuaterenMigration(String kuSignature) {
        try {
            showProgress(true);

            QuaterenMigrationReq quaterenMigrationReq = new QuaterenMigrationReq();
            quaterenMigrationReq.setRealmName("spid");

            JODRequest jodEnrollmentRequest = new JODRequest();
            jodEnrollmentRequest.getHeader().setClientid("main-" + new Random().nextInt());

            // the JODSESSIONPI session cookie, when present, is sent as SSO token
            String ssoToken = "";
            // An absent cookie leaves the SSO token as "" instead of null.
            String sessionCookie = SharedCookieJar.getInstance().getCookie("JODSESSIONPI");
            if (sessionCookie != null)
                ssoToken = sessionCookie;

            quaterenMigrationReq.setSsoToken(ssoToken);
            quaterenMigrationReq.setKuSignature(kuSignature);

            jodEnrollmentRequest.setBody(quaterenMigrationReq);

            // The return value is dropped; the next line uses the static RetrofitFactory.instance.
            RetrofitFactory.getInstance(MigrationAct.this);

            IActionsPosteID posteIDService = RetrofitFactory.instance.createService(ServerConfig.getInstance().getBaseUrl(), IActionsPosteID.class, GsonConverterFactory.create(), true);

            retrofit2.Call<QuaterenMigrationRes> loginMigrationCall = posteIDService.doQuaterenMigration(AppUtils.getUserIdentifier((Context) MigrationAct.this), jodEnrollmentRequest);
            // The activity serves both as the target of the result and as the progress host.
            loginMigrationCall.enqueue(new MigrationAct$1(MigrationAct.this, MigrationAct.this));
        } catch (Exception ex) {
            //mostrare messaggio generico
            showLoginError(null);
        }
    }

    /**
     * Records a logged-in state through LoginContentProvider; a failure is swallowed, so
     * enrollment still opens.
     */
    final void saveLoginState() {
        try {
            LoginContentProvider.Helper.insertLoginState(getApplicationContext(), true);
        } catch (Exception ex) {
            String err = ex.getLocalizedMessage();
        }
    }

    /**
     * Hides progress, passes the register token to EnrollSH3ActV4, and finishes, so back does not
     * return here.
     */
    final void openEnrollment(String registerToken) {
        showProgress(false);

        Intent resultIntent = new Intent(MigrationAct.this, EnrollSH3ActV4.class);
        resultIntent.putExtra("SH3_EXTERNAL_REG_TOKEN_KEY", registerToken);
        startActivity(resultIntent);
        finish();
    }

    /**
     * doInBackground runs the SecureHolder login off the main thread, and onPostExecute handles
     * the result on the main thread.
     */
    final class SecureHolderTask extends AsyncTask<LoginRequest, Void, LoginResult> {

        @Override
        protected final LoginResult doInBackground(LoginRequest... params) {
            return requestSecureHolder(params);
        }

        @Override
        protected final void onPostExecute(LoginResult output) {
            super.onPostExecute(output);

            //Stop progress layer for inputs
            showProgress(false);
            // output is null when the login threw in requestSecureHolder.
            if (output != null) {

                // Only "0" counts as success; any other code gets the generic dialog.
                if ("0".equals(output.getResultCode())) {
                    startQuaterenMigration(output.getToken());
                } else {
                    //mostrare messaggio generico
                    showLoginError(null);
                }

            } else {
                //mostrare messaggio generico
                showLoginError(null);
            }

        }

        private LoginResult requestSecureHolder(LoginRequest... params) {
            LoginResult result = null;
            try {
                // Only the first request is sent; the others in params are ignored.
                result = SecureHolder.getInstance(MigrationAct.this).login(params[0]);
            } catch (Exception e) {
                // a failed request is reported as a null result
            }
            return result;
        }
    }
}
