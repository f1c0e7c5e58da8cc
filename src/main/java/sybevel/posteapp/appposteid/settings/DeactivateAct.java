/*
 * Deactivates the user's PosteID on this device in two steps. After a confirm dialog it asks the
 * backend to delete the certificate, then deletes the local device key through the SecureHolder
 * SDK. The local step runs after a 200 reply, a failed call or an exception while sending. The
 * flags backendCertDeleted and localCertDeleted choose the outcome screen, each shown as a
 * MultiUseFragment whose button and back ids come back through onAction. Both flags survive
 * recreation in the saved-instance bundle, and onResume redraws the matching screen once. A
 * missing session cookie sends the user to LoginAct instead.
 */
package sybevel.posteapp.appposteid.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.util.Random;

import org.syroto.mobile.android.secureholder.SecureHolder;
import org.syroto.mobile.android.secureholder.config.SecureHolderConfig;
import org.syroto.mobile.android.secureholder.request.SecureHolderRequest;
import org.syroto.mobile.android.secureholder.response.SecureHolderResponse;

import a.l;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.deactivatepid.DeactivatePidReq;
import sybevel.posteapp.appposteid.models.deactivatepid.DeactivatePidRes;
import sybevel.posteapp.appposteid.multiuse.MultiUseConfig;
import sybevel.posteapp.appposteid.multiuse.MultiUseFragment;
import sybevel.posteapp.appposteid.restclient.ApiCallback;
import sybevel.posteapp.appposteid.restclient.IActionsPosteID;
import sybevel.posteapp.appposteid.restclient.RetrofitFactory;
import sybevel.posteapp.appposteid.restclient.ServerConfig;
import sybevel.posteapp.appposteid.restclient.SessionManager;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;
import sybevel.posteapp.appposteid.utils.AppState;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ATTENZIONE:
 * l'activity si occupa di cancellare sia il certificato lato backend che quello lato secure holder sdk
 * Se il certificato è stato cancellato si effettua il logout
 */
public class DeactivateAct extends NoMenuAct implements MultiUseFragment.ActionListener, MultiUseFragment.MultiUseActionListener {
    final String tag = DeactivateAct.class.getName();

    /**
     * Dispatches the ids the screens register: 71 and 73 on the intro screen, 74 and 73 on the
     * success screen, and 75, 74 and 73 on the customer-service screen. Any other id is ignored.
     */
    @Override
    public final void onAction(int actionId) {
        switch (actionId) {
            case 73: // back action of the multi-use screen
                handleBackNavigation();
                break;

            case 71: // deactivate button
                // Deletion starts only from the confirm button; the cancel button goes through
                // handleBackNavigation, like the back key.
                AlertDialog.Builder dialog = new AlertDialog.Builder(DeactivateAct.this);
                dialog.b(R.string.msg_confirm_deactivate_dialog)
                        .a(R.string.btn_label_disattiva, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The loader is hidden again on every path below: any HTTP
                                // response, handleFailure and the catch block.
                                showLoading(true);
                                try {
                                    DeactivatePidReq mDeactivatePidReq = new DeactivatePidReq();
                                    mDeactivatePidReq.setRealmName("spid");
                                    JODRequest jodRequest = new JODRequest();
                                    // The id is "main-" plus a signed random int, so it can hold a
                                    // double dash: nextInt() = -42 gives "main--42".
                                    // deleteLocalCertificate draws its own id separately.
                                    jodRequest.getHeader().setClientid("main-" + new Random().nextInt());
                                    l cookie = SessionManager.getInstance().getCookie("JODSESSIONPI");
                                    // Without the JODSESSIONPI cookie the token is sent as an
                                    // empty string rather than failing; onCreate has already left
                                    // this screen if the cookie was missing at start.
                                    mDeactivatePidReq.setSsoToken(cookie == null ? "" : cookie.b);
                                    jodRequest.setBody(mDeactivatePidReq);

                                    RetrofitFactory.init(DeactivateAct.this);
                                    // The session key goes in the X-KEY header, while realm and
                                    // SSO token travel in the JODRequest body.
                                    Call<DeactivatePidRes> call = RetrofitFactory.createService(ServerConfig.getInstance().getBaseUrl(),
                                            IActionsPosteID.class, GsonConverterFactory.create(), true).
                                            doDeleteCertSH3(AnalyticsTracker.getSessionKey(DeactivateAct.this), jodRequest);

                                    call.enqueue(new ApiCallback<DeactivatePidRes>(DeactivateAct.this) {
                                        @Override
                                        public final void handleResponse(Response<DeactivatePidRes> res) {
                                            int code = res.code();
                                            String id = tag;
                                            showLoading(false);
                                            // Only HTTP 200 leads on to the local deletion; any
                                            // other status just hides the loader and leaves both
                                            // flags and the screen as they were.
                                            if (code == 200) {
                                                DeactivatePidRes response = res.body();
                                                String tag1 = tag;
                                                new StringBuilder("result: ").append(response.getResponseHeaderJODCommand().getCommandResult());
                                                // Only "0" (ignoring case) marks the backend
                                                // deletion. Any other value still runs the local
                                                // deletion, which then shows the customer-service
                                                // screen if the local key is removed.
                                                if ("0".equalsIgnoreCase(response.getResponseHeaderJODCommand().getCommandResult()))
                                                    backendCertDeleted = true;

                                                deleteLocalCertificate();
                                            }
                                        }

                                        @Override
                                        public final void handleFailure(Throwable thrw) {
                                            String id = tag;
                                            new StringBuilder("ERRORE DELETE CERT ").append(thrw.getLocalizedMessage());
                                            showLoading(false);
                                            // Treated like a non-zero result: backendCertDeleted
                                            // stays false, so only the local deletion's outcome
                                            // decides the screen.
                                            deleteLocalCertificate();
                                        }
                                    });
                                } catch (Exception e) {
                                    // An exception while building or enqueuing the request also
                                    // falls back to the local deletion, with backendCertDeleted
                                    // unchanged.
                                    new StringBuilder("ERRORE DELETE CERT ").append(e.getLocalizedMessage());
                                    showLoading(false);
                                    deleteLocalCertificate();
                                }
                            }
                        })
                        .b(R.string.btn_label_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                handleBackNavigation();
                            }
                        });
                dialog.a(R.string.title_avviso);
                dialog.a().show();
                break;

            case 74: // go to login
                logoutAndGoToLogin();
                break;

            case 75: // call customer service
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getResources().getString(R.string.customer_service_number)));
                startActivity(intent);
                break;
        }
    }

    /**
     * Set only from a backend reply with result "0"; false covers both a refusal and a call that
     * never completed.
     */
    boolean backendCertDeleted;
    /**
     * Set once the SDK returns result "0"; from then on every back path logs out.
     */
    private boolean localCertDeleted;
    /**
     * Raised by onRestoreInstanceState and cleared by the next onResume, so the outcome screen is
     * redrawn exactly once after recreation.
     */
    private boolean restoredScreenPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the values are already in place while the base class runs
        // its own onCreate.
        backEnabled = true;
        headerEnabled = true;

        super.onCreate(savedInstanceState);

        // Only whether the JODSESSIONPI cookie exists is checked here. Without it the session is
        // cleared and LoginAct opens with USER_NEED_TO_DEACTIVATE set.
        boolean sessionValid = SessionManager.getInstance().getCookie("JODSESSIONPI") != null;

        if (!sessionValid) {
            SessionManager.getInstance().clearSession();
            Intent goToLogin = new Intent(DeactivateAct.this, LoginAct.class);
            goToLogin.putExtra("USER_NEED_TO_DEACTIVATE", true);
            startActivity(goToLogin);
            finish();
        } else {
            AnalyticsTracker.trackState(getString(R.string.DIS01), getString(R.string.DIS01v));
            AnalyticsTracker.trackStateInGroup(getString(R.string.DIS01), getString(R.string.DIS01v), getString(R.string.adobe_group_impostazioni));

            header.setTitleText(R.string.set_subtitle_disattiva_posteid);
            MultiUseConfig config = new MultiUseConfig();
            config.setShowHeader(true);
            config.setHeaderTitle(R.string.set_subtitle_disattiva_posteid);
            config.setBackgroundColor(R.color.cardview_light_background);
            config.setImage(R.drawable.illu_disattiva_posteid);
            config.setTitle(R.string.msg_title_disattiva_posteid);
            config.setDescription(R.string.msg_desc_disattiva_posteid);
            config.setLayoutType(3);
            config.setButtonLabel(R.string.btn_label_disattiva_posteid);
            config.setButtonContentDescription(R.string.content_description_btn_disattiva_posteid);
            config.setButtonAction(71);
            config.setBackAction(73);
            showMultiUseScreen(config);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean returns false for a missing key, so a bundle saved before any deletion
        // restores both flags as false.
        backendCertDeleted = savedInstanceState.getBoolean("IS_BACKEND_CERT_DELETED_KEY");
        localCertDeleted = savedInstanceState.getBoolean("IS_LOCAL_CERT_DELETED_KEY");
        // Redrawing waits for onResume, which runs after the restore; if both flags are false,
        // nothing is redrawn.
        restoredScreenPending = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IS_BACKEND_CERT_DELETED_KEY", backendCertDeleted);
        outState.putBoolean("IS_LOCAL_CERT_DELETED_KEY", localCertDeleted);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!restoredScreenPending) return;
        restoredScreenPending = false;
        // Backend success wins: a true backend flag shows the success screen whatever the local
        // flag holds. The local flag alone shows the customer-service screen, and neither keeps
        // the intro screen. deleteLocalCertificate follows the same table.
        if (backendCertDeleted) showDeletionSuccess();
        else if (localCertDeleted) showCallCustomerService();
    }

    /**
     * Outcome when the backend confirmed deletion: its only button (74) logs out, and back (73)
     * also logs out once the local key is gone.
     */
    private void showDeletionSuccess() {
        AnalyticsTracker.trackState(getString(R.string.DIS05), getString(R.string.DIS05v));
        AnalyticsTracker.trackEvent(getString(R.string.DIS06), getString(R.string.DIS06v), getString(R.string.EVENT), "", getString(R.string.DIS06_CONVv));
        AnalyticsTracker.trackStateInGroup(getString(R.string.DIS05), getString(R.string.DIS05v), null);
        AnalyticsTracker.trackAction(getString(R.string.DIS06_A), getString(R.string.DIS06v), "");
        header.setTitleText(R.string.set_subtitle_disattiva_posteid);
        MultiUseConfig config = new MultiUseConfig();
        config.setShowHeader(false);
        config.setBackgroundColor(R.color.colorPrimary);
        config.setImage(R.drawable.successo);
        config.setTitle(R.string.msg_title_disattivato_ok_posteid);
        config.setDescription(R.string.msg_desc_disattivato_ok_posteid);
        config.setLayoutType(0);
        config.setButtonLabel(R.string.btn_label_disattivato_ok_posteid);
        config.setButtonAction(74);
        config.setBackAction(73);
        showMultiUseScreen(config);
    }

    /**
     * Outcome when the backend did not confirm but the local key was removed: the secondary button
     * (75) dials customer service and the main button (74) logs out.
     */
    private void showCallCustomerService() {
        AnalyticsTracker.trackState(getString(R.string.DIS04), getString(R.string.DIS04v));
        AnalyticsTracker.trackStateInGroup(getString(R.string.DIS04), getString(R.string.DIS04v), getString(R.string.adobe_group_impostazioni));
        MultiUseConfig config = new MultiUseConfig();
        config.setShowHeader(true);
        config.setHeaderTitle(R.string.set_subtitle_disattiva_posteid);
        config.setHeaderColor(android.R.color.white);
        config.setBackgroundColor(R.color.cardview_light_background);
        config.setImage(R.drawable.illu_chiama_servizio_clienti);
        config.setTitle(R.string.msg_title_call_customer_service);
        config.setDescription(R.string.msg_desc_call_customer_service);
        config.showSecondaryButton();
        config.setSecondaryButtonLabel(R.string.btn_label_call_customer_service);
        config.setSecondaryButtonAction(75);
        config.setLayoutType(5);
        config.setButtonLabel(R.string.chiudi);
        config.setButtonAction(74);
        config.setBackAction(73);
        showMultiUseScreen(config);
    }

    /**
     * Deletes the device key stored under CERT_USER_SH_KEY through the SecureHolder SDK, and
     * callers must set backendCertDeleted first. Only result code "0" clears the enrolment flags,
     * sets localCertDeleted and changes screen. A null response, another code or an exception
     * leaves the state unchanged, and shows the success screen once the backend deletion is done,
     * as onResume does.
     */
    final void deleteLocalCertificate() {
        new StringBuilder("IS_BACKEND_CERT_DELETED: ").append(backendCertDeleted);
        try {
            SharedPreferences sp = getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
            // A missing key falls back to the empty string, which is still sent as the device key.
            String userDeviceToDelete = sp.getString("CERT_USER_SH_KEY", "");

            SecureHolderConfig config = AnalyticsTracker.getSecureHolderConfig(this);
            SecureHolder secureHolder = SecureHolder.getInstance(this);

            SecureHolderRequest request = new SecureHolderRequest();
            // Si passa la chiave del dispositivo da eliminare
            request.setDeviceKey(userDeviceToDelete);
            // A fresh random client id, drawn independently of the one sent to the backend.
            request.setClientId("main-" + new Random().nextInt());
            // Retrofit requires this base URL to end with a slash, so simple concatenation yields
            // base + "jod-secure-holder" with a single separator.
            request.setServerUrl(ServerConfig.getInstance().getBaseUrl() + "jod-secure-holder");
            request.setOperation("quaterenTransaction");

            request.setConfig(config);

            // execute returns the response directly, so the SDK call has finished before the
            // screen logic below runs.
            SecureHolderResponse response = secureHolder.execute(request);

            // A null response counts as a failed deletion rather than throwing.
            if (null != response && "0".equals(response.getResultCode())) {
                AnalyticsTracker.trackEvent(getString(R.string.DIS03), getString(R.string.DIS03v), getString(R.string.EVENT), "", getString(R.string.DIS03_CONVv));
                AnalyticsTracker.trackAction(getString(R.string.DIS03_A), getString(R.string.DIS03v), getString(R.string.adobe_group_impostazioni));
                // Clears both flags in the shared AppState singleton before any screen is shown.
                AppState.getInstance().deviceEnrolled = false;
                AppState.getInstance().deviceRegistered = false;
                localCertDeleted = true;
                if (backendCertDeleted) showDeletionSuccess();
                else showCallCustomerService();
            } else if (backendCertDeleted) showDeletionSuccess();
        } catch (Exception e) {
            new StringBuilder("ERRORE : ").append(e.getLocalizedMessage());
            // Same rule as a non-zero result: only a confirmed backend deletion changes the
            // screen. Otherwise the intro screen stays, with the loader already hidden by the
            // caller.
            if (backendCertDeleted) showDeletionSuccess();
        }
    }

    private void showMultiUseScreen(MultiUseConfig config) {
        Fragment fragment = new MultiUseFragment();
        Bundle args = new Bundle();
        // MultiUseConfig is passed as a Serializable argument under MULTI_EXTRA, so it stays with
        // the fragment's arguments bundle across recreation.
        args.putSerializable("MULTI_EXTRA", config);
        fragment.setArguments(args);

        // 4097: fragment open transition
        getSupportFragmentManager().a()
                .a(fragment)
                .a(4097)
                .c();
    }

    private void logoutAndGoToLogin() {
        SessionManager.getInstance().clearSession();
        Intent goToLogin = new Intent(DeactivateAct.this, LoginAct.class);
        // NEW_TASK with CLEAR_TASK replaces the whole task with LoginAct, so back from the login
        // screen cannot return here.
        goToLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(goToLogin);
        finish();
    }

    @Override
    public void onBackPressed() {
        handleBackNavigation();
    }

    /**
     * Shared by the back key, action 73 and the dialog's cancel button; once the local key is
     * deleted, each of them logs out instead of going back.
     */
    public final void handleBackNavigation() {
        if (localCertDeleted) {
            logoutAndGoToLogin();
        } else super.onBackPressed();
    }

    @Override
    public final void onMultiUseClosed(int item) {
        // Runs when a MultiUseFragment closes and restores the activity's own header: title, back
        // icon, no right icon and the giallo_poste background.
        header.setTitleText(R.string.title_activity_deactivate);
        header.showBackIcon();
        header.hideRightIcon();
        header.setBackgroundColor(R.color.giallo_poste);
    }
}
