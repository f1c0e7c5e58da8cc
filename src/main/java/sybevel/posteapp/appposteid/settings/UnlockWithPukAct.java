package sybevel.posteapp.appposteid.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.multiuse.MultiUseConfig;
import sybevel.posteapp.appposteid.multiuse.MultiUseFragment;
import sybevel.posteapp.appposteid.restclient.SessionManager;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;
import sybevel.posteapp.appposteid.utils.AppState;

public class UnlockWithPukAct extends NoMenuAct implements MultiUseFragment.ActionListener, MultiUseFragment.MultiUseActionListener, UnlockHost {
    final String tag = UnlockWithPukAct.class.getName();
    private boolean dontShowBlockedMessage = false;
    private boolean unlockFragmentShown;
    private boolean unlockSucceeded = false;

    @Override
    public final void onRefreshRequested(int requestCode) {
        applyToolbarStyle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate, so they are already in place while the base
        // class's onCreate runs.
        this.customToolbar = true;
        this.customBackNavigation = true;
        super.onCreate(savedInstanceState);
        // Extras are read only when present. A missing intent, bundle or key leaves the default of
        // false.
        if (!(getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("START_UNLOCK_DONT_SHOW_PID_BLOCKED_MESSAGE_KEY"))) {
            this.dontShowBlockedMessage = getIntent().getExtras().getBoolean("START_UNLOCK_DONT_SHOW_PID_BLOCKED_MESSAGE_KEY");
        }
        // With no START_UNLOCK_PID_FRAGMENT_EXTRA_KEY, the activity goes straight to the PUK form,
        // or to login when there is no session.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY")) {
            this.unlockFragmentShown = false;
            openUnlockFragment();
            return;
        }
        this.unlockFragmentShown = true;
        // The blocked flag is raised here and cleared on successful unlock or in onDestroy.
        AppState.getInstance().pidBlocked = true;
        if (this.dontShowBlockedMessage) {
            openUnlockFragment();
            return;
        }
        MultiUseConfig config = new MultiUseConfig();
        config.setBackgroundColor(R.color.background_grey_ec);
        config.setTitleVisible(true);
        config.setImage(R.drawable.illu_attivazione_non_compl_chiave);
        config.setMessageTitle(R.string.msg_posteid_bloccato);
        config.setTitle(R.string.title_sblocca_pid);
        config.setMessage(R.string.msg_desc_posteid_bloccato);
        config.showPrimaryButton();
        config.setPrimaryButtonText(R.string.btn_label_sblocca_con_puk);
        // Each action code set on a button here must match a case in onActionButton: 92 opens the
        // PUK form, 94 opens deactivation.
        config.setPrimaryButtonAction(92);
        config.setSecondaryButtonType(5);
        config.setSecondaryButtonText(R.string.btn_label_disattiva_posteid);
        config.setSecondaryButtonContentDescription(R.string.content_description_btn_disattiva_posteid);
        config.setSecondaryButtonAction(94);
        showMessage(config);
        AnalyticsTracker.trackAlert(getString(R.string.BLO01), getString(R.string.BLO01v), new HashMap());
        AnalyticsTracker.trackAdobeAlert(getString(R.string.BLO01), getString(R.string.BLO01v), getString(R.string.adobe_group_accesso));
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyToolbarStyle();
    }

    private void applyToolbarStyle() {
        // This is reapplied on every resume and refresh, so it overrides toolbar changes made by
        // fragments, e.g. UnlockWithPUKFragment's title.
        this.toolbar.setTitleText(R.string.title_sblocca_pid);
        this.toolbar.hideLeftButton();
        this.toolbar.hideRightButton();
        this.toolbar.setBackgroundColor(R.color.giallo_poste);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.unlockFragmentShown = savedInstanceState.getBoolean("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY", this.unlockFragmentShown);
    }

    @Override
    public final void onCloseRequested() {
        // While still blocked, closing clears the session and returns to login. Once unblocked,
        // the activity just finishes.
        if (AppState.getInstance().pidBlocked) {
            openLogin();
        } else {
            finish();
        }
    }

    @Override
    public final void showCustomerServiceDialog() {
        MultiUseConfig config = new MultiUseConfig();
        config.setTitleVisible(true);
        config.setTitle(R.string.title_unlock_eith_pid);
        config.setTitleColor(android.R.color.white);
        config.setBackgroundColor(R.color.cardview_light_background);
        config.setImage(R.drawable.illu_chiama_servizio_clienti);
        config.setMessageTitle(R.string.msg_title_call_customer_service);
        config.setMessage(R.string.msg_desc_call_customer_service);
        config.showPrimaryButton();
        config.setPrimaryButtonText(R.string.btn_label_call_customer_service);
        config.setPrimaryButtonAction(88);
        config.setSecondaryButtonType(5);
        config.setSecondaryButtonText(R.string.chiudi);
        config.setSecondaryButtonAction(90);
        showMessage(config);
    }

    // Shows the PUK form when a session cookie exists, otherwise sends the user to login
    private void openUnlockFragment() {
        // The PUK form needs the JODSESSIONPI cookie. Without it the user goes to login with
        // USER_NEED_TO_UNLOCK, and this activity finishes.
        if (SessionManager.getInstance().getCookie("JODSESSIONPI") != null) {
            UnlockWithPUKFragment fragmentObj = new UnlockWithPUKFragment();
            // The activity's intent extras become the fragment's arguments unchanged.
            fragmentObj.setArguments(getIntent().getExtras());
            getSupportFragmentManager().a().a(fragmentObj).a(4097).b();
            return;
        }
        Intent intent = new Intent(this, LoginAct.class);
        intent.putExtra("USER_NEED_TO_UNLOCK", true);
        startActivity(intent);
        finish();
    }

    @Override
    public final void showUnlockResult(boolean success) {
        // This is recorded for onBackPressed, which goes home after a success.
        this.unlockSucceeded = success;
        if (success) {
            MultiUseConfig config = new MultiUseConfig();
            config.setBackgroundColor(R.color.giallo_poste);
            config.setImage(R.drawable.successo);
            config.setMessageTitle(R.string.pid_unlock_success_title);
            config.setMessage(R.string.pid_unlock_success_msg);
            config.setSecondaryButtonType(5);
            config.setSecondaryButtonText(R.string.chiudi);
            // After success, action 90 routes by login and enrolment state. After failure, action
            // 93 closes through onCloseRequested.
            config.setSecondaryButtonAction(90);
            showMessage(config);
            AnalyticsTracker.trackState(getString(R.string.SBL02), getString(R.string.SBL02v));
            AnalyticsTracker.trackAdobeState(getString(R.string.SBL02), getString(R.string.SBL02v), getString(R.string.adobe_group_impostazioni));
            return;
        }
        MultiUseConfig config = new MultiUseConfig();
        config.setBackgroundColor(R.color.background_grey_ec);
        config.setImage(R.drawable.illu_attivazione_non_compl_chiave);
        config.setMessageTitle(R.string.pid_unlock_failure_title);
        config.setMessage(R.string.pid_unlock_failure_msg);
        config.showPrimaryButton();
        config.setPrimaryButtonText(R.string.btn_label_call_customer_service);
        config.setPrimaryButtonAction(88);
        config.setSecondaryButtonType(5);
        config.setSecondaryButtonText(R.string.chiudi);
        config.setSecondaryButtonAction(93);
        showMessage(config);
        AnalyticsTracker.trackAlert(getString(R.string.BLO02), getString(R.string.BLO02v), new HashMap());
        AnalyticsTracker.trackAdobeAlert(getString(R.string.BLO02), getString(R.string.BLO02v), getString(R.string.adobe_group_accesso));
    }

    private void showMessage(MultiUseConfig configObject) {
        Fragment fragment = new MultiUseFragment();
        Bundle args = new Bundle();
        // The config travels as a Serializable under "MULTI_EXTRA", so MultiUseConfig must stay
        // Serializable.
        args.putSerializable("MULTI_EXTRA", configObject);
        fragment.setArguments(args);
        getSupportFragmentManager().a().a(fragment).a(MultiUseFragment.TAG).a(4097).c();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeAct.class));
        finish();
    }

    private void openLogin() {
        // The session is cleared before login starts, so the login screen does not reuse the
        // JODSESSIONPI cookie.
        SessionManager.getInstance().clearSession();
        startActivity(new Intent(this, LoginAct.class));
        finish();
    }

    // Handles the action codes assigned to the message buttons
    @Override
    public final void onActionButton(int requestCode) {
        switch (requestCode) {
            case 86:
                showCustomerServiceDialog();
                return;
            case 88:
                Intent intent = new Intent("android.intent.action.DIAL");
                String uri = "tel:";
                String valueOf = String.valueOf(getResources().getString(R.string.customer_service_number));
                // This builds a dial URI from the customer service string, e.g. "12345" becomes
                // "tel:12345". An empty string gives just "tel:".
                intent.setData(Uri.parse(valueOf.length() != 0 ? uri.concat(valueOf) : new String(uri)));
                startActivity(intent);
                return;
            case 90:
                AppState appState = AppState.getInstance();
                // Home is opened only when the user is both logged in and enrolled. In every other
                // case the session is cleared and login opens.
                if (appState.loggedIn && appState.enrolled) {
                    openHome();
                    return;
                } else {
                    openLogin();
                    return;
                }
            case 92:
                openUnlockFragment();
                return;
            case 93:
                onCloseRequested();
                return;
            case 94:
                startActivity(new Intent(this, DeactivateAct.class));
                return;
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // Blocked takes priority. A successful unlock clears pidBlocked first, so the success
        // check below becomes reachable.
        if (AppState.getInstance().pidBlocked) {
            openLogin();
        } else if (this.unlockSucceeded) {
            openHome();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The global blocked flag is reset whenever this activity is destroyed, however it ends.
        AppState.getInstance().pidBlocked = false;
    }
}
