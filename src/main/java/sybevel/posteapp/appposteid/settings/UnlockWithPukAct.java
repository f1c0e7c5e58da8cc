/*
 * Activity that runs the PosteID unlock flow and is the UnlockHost for the PUK form. onCreate
 * reads two intent extras to choose between the blocked-code message, the PUK form, and a redirect
 * to login when no session cookie exists. Message screens are MultiUseFragment instances built by
 * showMessage, whose buttons carry numeric action codes that come back through onButtonClicked.
 * AppState.pidBlocked is shared with the PUK fragment and decides whether close and back lead to
 * login. The activity clears the flag when destroyed.
 */
package sybevel.posteapp.appposteid.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import app.network.SharedCookieJar;
import app.support.AppState;
import app.support.AppUtils;
import app.ui.dialog.MultiUseArgs;
import app.ui.dialog.MultiUseFragment;

public class UnlockWithPukAct extends NoMenuAct implements MultiUseFragment.MultiUseListener, UnlockHost {
    final String tag = UnlockWithPukAct.class.getName();
    /**
     * Set from the START_UNLOCK_DONT_SHOW_PID_BLOCKED_MESSAGE_KEY extra; when true the blocked
     * message is skipped and the form opens directly.
     */
    private boolean dontShowBlockedMessage = false;
    /**
     * True only when the activity was started with START_UNLOCK_PID_FRAGMENT_EXTRA_KEY; saved and
     * restored under that same key.
     */
    private boolean unlockFragmentShown;
    /**
     * Recorded by showUnlockResult so that back after a successful unlock goes home.
     */
    private boolean unlockSucceeded = false;

    @Override
    public final void onDismissed(int requestCode) {
        // The toolbar is reset after each dismissed message, so it shows this screen's title,
        // hidden items and colour again.
        applyToolbarStyle();
    }

    @Override
    public final void onCheckChanged2(int target, boolean result) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar and the back key are this screen's own (applyToolbarStyle, onBackPressed).
        super.onCreate(savedInstanceState);
        // The flag is read only when the key exists, so it stays false when the intent has no
        // extras.
        if (!(getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("START_UNLOCK_DONT_SHOW_PID_BLOCKED_MESSAGE_KEY"))) {
            this.dontShowBlockedMessage = getIntent().getExtras().getBoolean("START_UNLOCK_DONT_SHOW_PID_BLOCKED_MESSAGE_KEY");
        }
        // Without the fragment extra the user was not sent here as blocked, so the flow goes
        // straight to the form, or to login if there is no session.
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().getExtras().containsKey("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY")) {
            this.unlockFragmentShown = false;
            openUnlockFragment();
            return;
        }
        this.unlockFragmentShown = true;
        // Marking the code as blocked makes close and back clear cookies and open login until an
        // unlock succeeds.
        AppState.getInstance().pidBlocked = true;
        if (this.dontShowBlockedMessage) {
            openUnlockFragment();
            return;
        }
        MultiUseArgs config = new MultiUseArgs();
        config.backgroundRes = R.color.background_grey_ec;
        config.hasToolbar = true;
        config.imageRes = R.drawable.illu_attivazione_non_compl_chiave;
        config.titleRes = R.string.msg_posteid_bloccato;
        config.titleBarTextRes = R.string.title_sblocca_pid;
        config.subtitleRes = R.string.msg_desc_posteid_bloccato;
        config.hasPrimary = true;
        config.primaryText = R.string.btn_label_sblocca_con_puk;
        // Each action code set on a button here must match a case in onButtonClicked: 92 opens the
        // PUK form, 94 opens deactivation.
        config.primaryTarget = 92;
        config.hasSecondary = true;
        config.secondaryStyle = 5;
        config.secondaryText = R.string.btn_label_disattiva_posteid;
        config.secondaryDescRes = R.string.content_description_btn_disattiva_posteid;
        config.secondaryTarget = 94;
        showMessage(config);
        AppUtils.sendAnalyticsEvent(getString(R.string.BLO01), getString(R.string.BLO01v), null);
        AppUtils.sendTrackingEvent(getString(R.string.BLO01), getString(R.string.BLO01v), getString(R.string.adobe_group_accesso));
    }

    @Override
    public void onResume() {
        super.onResume();
        applyToolbarStyle();
    }

    private void applyToolbarStyle() {
        this.toolbar.setTitleText(R.string.title_sblocca_pid);
        this.toolbar.hideLeftItems();
        this.toolbar.hideRightItems();
        this.toolbar.setBackgroundColor(R.color.giallo_poste);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored value overrides the one onCreate derived from the intent.
        this.unlockFragmentShown = savedInstanceState.getBoolean("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("START_UNLOCK_PID_FRAGMENT_EXTRA_KEY", this.unlockFragmentShown);
    }

    @Override
    public final void onCloseRequested() {
        // While blocked, closing means logging in again with cookies cleared; after a successful
        // unlock it just finishes.
        if (AppState.getInstance().pidBlocked) {
            openLogin();
        } else {
            finish();
        }
    }

    @Override
    public final void showCustomerServiceDialog() {
        MultiUseArgs config = new MultiUseArgs();
        config.hasToolbar = true;
        config.titleBarTextRes = R.string.title_unlock_eith_pid;
        config.toolbarColor = android.R.color.white;
        config.backgroundRes = R.color.cardview_light_background;
        config.imageRes = R.drawable.illu_chiama_servizio_clienti;
        config.titleRes = R.string.msg_title_call_customer_service;
        config.subtitleRes = R.string.msg_desc_call_customer_service;
        config.hasPrimary = true;
        config.primaryText = R.string.btn_label_call_customer_service;
        // 88 opens the dialer with the customer-service number; 90 closes to home or login.
        config.primaryTarget = 88;
        config.hasSecondary = true;
        config.secondaryStyle = 5;
        config.secondaryText = R.string.chiudi;
        config.secondaryTarget = 90;
        showMessage(config);
    }

    // Shows the PUK form when a session cookie exists, otherwise sends the user to login
    private void openUnlockFragment() {
        // The form sends this cookie's value as its SSO token, so without a session the user is
        // routed to login first.
        if (SharedCookieJar.getInstance().getCookie("JODSESSIONPI") != null) {
            UnlockWithPUKFragment fragmentObj = new UnlockWithPUKFragment();
            // The activity's extras are passed on unchanged and may be null.
            fragmentObj.setArguments(getIntent().getExtras());
            // Replace without a back stack entry, using the fragment-open transition (4097).
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentObj).setTransition(4097).commit();
            return;
        }
        Intent intent = new Intent(this, LoginAct.class);
        // The login screen is told the user still needs to unlock, and this activity finishes so
        // it is not left underneath.
        intent.putExtra("USER_NEED_TO_UNLOCK", true);
        startActivity(intent);
        finish();
    }

    @Override
    public final void showUnlockResult(boolean success) {
        this.unlockSucceeded = success;
        if (success) {
            MultiUseArgs config = new MultiUseArgs();
            config.backgroundRes = R.color.giallo_poste;
            config.imageRes = R.drawable.successo;
            config.titleRes = R.string.pid_unlock_success_title;
            config.subtitleRes = R.string.pid_unlock_success_msg;
            config.hasSecondary = true;
            config.secondaryStyle = 5;
            config.secondaryText = R.string.chiudi;
            // Closing the success screen (90) goes home if connected and the dialog flag is set,
            // otherwise to login.
            config.secondaryTarget = 90;
            showMessage(config);
            AppUtils.sendAnalyticsEvent(getString(R.string.SBL02), getString(R.string.SBL02v), null);
            AppUtils.sendTrackingEvent(getString(R.string.SBL02), getString(R.string.SBL02v), getString(R.string.adobe_group_impostazioni));
            return;
        }
        MultiUseArgs config = new MultiUseArgs();
        config.backgroundRes = R.color.background_grey_ec;
        config.imageRes = R.drawable.illu_attivazione_non_compl_chiave;
        config.titleRes = R.string.pid_unlock_failure_title;
        config.subtitleRes = R.string.pid_unlock_failure_msg;
        config.hasPrimary = true;
        config.primaryText = R.string.btn_label_call_customer_service;
        config.primaryTarget = 88;
        config.hasSecondary = true;
        config.secondaryStyle = 5;
        config.secondaryText = R.string.chiudi;
        // Closing the failure screen uses code 93, which takes the same path as onCloseRequested.
        config.secondaryTarget = 93;
        showMessage(config);
        AppUtils.sendAnalyticsEvent(getString(R.string.BLO02), getString(R.string.BLO02v), null);
        AppUtils.sendTrackingEvent(getString(R.string.BLO02), getString(R.string.BLO02v), getString(R.string.adobe_group_accesso));
    }

    private void showMessage(MultiUseArgs configObject) {
        Fragment fragment = new MultiUseFragment();
        Bundle args = new Bundle();
        // The config travels as a Serializable under "MULTIUSE_ULTIMATE_EXTRA", so MultiUseArgs must
        // stay Serializable.
        args.putSerializable("MULTIUSE_ULTIMATE_EXTRA", configObject);
        fragment.setArguments(args);
        // Each message is pushed on the back stack, so a plain back press pops back to the
        // previous screen. commitAllowingStateLoss lets this run from a network callback after
        // state was saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(MultiUseFragment.TAG).setTransition(4097).commitAllowingStateLoss();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeAct.class));
        finish();
    }

    private void openLogin() {
        // Clearing every cookie removes JODSESSIONPI, so a later openUnlockFragment would also
        // route to login.
        SharedCookieJar.getInstance().clear();
        startActivity(new Intent(this, LoginAct.class));
        finish();
    }

    // Handles the action codes assigned to the message buttons
    @Override
    public final void onButtonClicked(int requestCode) {
        switch (requestCode) {
            case 86:
                showCustomerServiceDialog();
                return;
            case 88:
                // ACTION_DIAL only fills in the dialer; the user still places the call.
                Intent intent = new Intent("android.intent.action.DIAL");
                String uri = "tel:";
                String valueOf = String.valueOf(getResources().getString(R.string.customer_service_number));
                // The number is appended to "tel:", e.g. "800" gives "tel:800"; an empty number
                // leaves a bare "tel:".
                intent.setData(Uri.parse(valueOf.length() != 0 ? uri.concat(valueOf) : new String(uri)));
                startActivity(intent);
                return;
            case 90:
                AppState appState = AppState.getInstance();
                // Home is chosen only when AppState reports a connection and its dialogShown flag
                // is set; otherwise the user goes to login.
                if (appState.isConnected() && appState.dialogShown) {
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
                // Deactivation starts on top of this activity without finishing it.
                startActivity(new Intent(this, DeactivateSH3Act.class));
                return;
            default:
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // A blocked code takes priority over success, and only when neither applies does back use
        // the default behaviour of popping the message stack.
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
        // The blocked flag is reset on destroy, so it never outlives this screen.
        AppState.getInstance().pidBlocked = false;
    }
}
