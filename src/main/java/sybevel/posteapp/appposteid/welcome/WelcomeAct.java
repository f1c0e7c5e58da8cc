/*
 * Entry activity that decides where the user goes after startup checks. onCreate drops a duplicate
 * launcher instance, hides the toolbar and stacks a SecurityCheckFragment in R.id.container,
 * marked as coming from a shortcut when the intent action is ACTION_VIEW. The other methods are
 * host callbacks. Most start LoginAct (sometimes with shortcut extras) or CarouselAct and then
 * finish, while openActivation and continueWithoutCheck stack a further fragment. The activation
 * dialog's buttons come back through onButtonClick, and onConnectionVerified uses a stored flag to
 * pick the carousel or the login.
 */
package sybevel.posteapp.appposteid.welcome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.commercial.TotpFragment;
import app.network.SharedCookieJar;
import app.securitycheck.SecurityCheckFragment;
import app.securitycheck.SecurityCheckHost;
import app.support.AppUtils;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;

import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;

public class WelcomeAct extends NoMenuAct implements SecurityCheckHost, DualButtonFragment.ButtonListener {

    /**
     * Lancia la LoginActivity; se l'app e' stata aperta da una scorciatoia
     * chiede la generazione del TOTP.
     */
    @Override
    public void generateTotp() {
        Intent intent = new Intent(WelcomeAct.this, LoginAct.class);

        // Only an ACTION_VIEW launch, the shortcut case, sets the extra; the null checks let a
        // missing intent or action fall through to a plain login.
        if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            intent.putExtra("USER_NEED_TO_GENERATE_TOTP_FROM_SHORTCUT", true);

            // Without the JODSESSIONPI cookie, NEW_TASK with CLEAR_TASK wipes the current task so
            // LoginAct starts as its root.
            if(SharedCookieJar.getInstance().getCookie("JODSESSIONPI") == null)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(intent);

        finish();
    }

    /**
     * Lancia la CarouselActivity
     */
    public void showCarousel() {
        startActivity(new Intent(this, CarouselAct.class));
        finish();
    }

    @Override
    public void showSetupRequired() {
        Fragment securityCheckFragment = new SecurityCheckFragment();

        // With no extras, getExtras returns null and the fragment gets no arguments.
        securityCheckFragment.setArguments(getIntent().getExtras());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, securityCheckFragment, null);
        fragmentTransaction.commit();
    }

    @Override
    public void onButtonClick(int resultCode) {
        // Both codes set in openActivation open the login; any other code is ignored.
        switch (resultCode) {
            case 501:

                openLogin();
                break;
            case 502:

                openLogin();
                break;
        }
    }

    @Override
    public void scanQrCode() {
        Intent intent = new Intent(WelcomeAct.this, LoginAct.class);

        // Shortcut launches get the shortcut flag and, when the JODSESSIONPI cookie is missing, a
        // cleared task; any other launch gets the plain scan flag, so LoginAct always receives one
        // of the two.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            intent.putExtra("USER_NEED_TO_SCAN_QR_CODE_FROM_SHORTCUT", true);
            if(SharedCookieJar.getInstance().getCookie("JODSESSIONPI") == null)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        } else intent.putExtra("USER_NEED_TO_SCAN_QR_CODE", true);

        startActivity(intent);

        finish();
    }

    @Override
    public void openActivation() {
        PosteToolbar toolbar = getToolbar();
        toolbar.setTitleText(2131756017);

        DialogOptions dialogOptions = new DialogOptions();
        dialogOptions.showToolbar = true;
        dialogOptions.title = 2131756017;
        dialogOptions.toolbarColor = 2131099677;
        dialogOptions.image = 2131230946;
        dialogOptions.subtitle = 2131756031;
        dialogOptions.primaryButtonText = 2131756032;
        dialogOptions.primaryButtonStyle = 3;
        dialogOptions.secondaryButtonText = 2131755343;
        dialogOptions.secondaryButtonDescription = 2131755421;
        // These must match the cases handled in onButtonClick.
        dialogOptions.primaryButtonAction = 501;
        dialogOptions.secondaryButtonAction = 502;

        Fragment dualButtonFragment = new DualButtonFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("MULTI_EXTRA", dialogOptions);
        dualButtonFragment.setArguments(arguments);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, dualButtonFragment, null);
        // commitAllowingStateLoss lets this run even after the activity state was saved, at the
        // cost that the dialog may be missing if the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();

        AppUtils.sendTrackingEvent(getString(2131755117), getString(2131755120),
                getString(2131755284));
    }

    @Override
    public void onConnectionVerified() {
        SharedPreferences generalPreferences = getSharedPreferences("general_preferences", MODE_PRIVATE);

        // Defaults to true, so when the key was never written the carousel is shown.
        boolean carouselMustBeShown = generalPreferences.getBoolean("CAROUSEL_TO_SHOW_KEY", true);

        if(carouselMustBeShown)
            showCarousel();
        else
            openLogin();
    }

    /**
     * Init della WelcomeActivity
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        noActionBar = true;
        welcomeDismissed = true;

        super.onCreate(savedInstanceState);

        // A launcher start that is not the task root means the app already has a task; finishing
        // returns the user to it, and the return skips the rest of setup.
        if( (!isTaskRoot()) && (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER))
                && (getIntent().getAction() != null) && (getIntent().getAction().equals(Intent.ACTION_MAIN))) {
            finish();
            return;
        }

        //Prelevo l'actionbar per poterla nascondere
        ((PosteToolbar)findViewById(2131296956)).setToolbarVisible(false);

        // Uses the same ACTION_VIEW test as generateTotp and scanQrCode, so a shortcut start is
        // marked here and recognised again in those callbacks.
        if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW))
            showShortcutFragment();
        else
            showSetupRequired();
    }

    /* VERIFICA PROCESSO DI SICUREZZA */
    // CONTINUA LO STESSO
    @Override
    public void continueWithoutCheck() {
        Fragment fragment = new TotpFragment();
        Bundle extra = new Bundle();
        extra.putBoolean("MUST_RESTART_THE_APP_KEY",true);
        fragment.setArguments(extra);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment is added on top of the container with an open transition and a state-loss
        // commit, like the activation dialog.
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.add(R.id.container, fragment, null);
        fragmentTransaction.commitAllowingStateLoss();
    }




    @Override
    public void proceedAfterSplash() {
        // Routes the same way as a verified connection: the stored flag decides between the
        // carousel and the login.
        onConnectionVerified();
    }

    /**
     * Lancia la LoginActivity
     */
    public void openLogin() {
        Intent intent = new Intent();
        intent.setClass(this, LoginAct.class);
        startActivity(intent);
        // Unlike generateTotp and scanQrCode, this adds no extras or flags.
        finish();
    }



    public void showShortcutFragment() {
        Fragment securityCheckFragment = new SecurityCheckFragment();

        Bundle bundleExtras = getIntent().getExtras();

        // Creates an empty Bundle when the intent has none, so the marker below can always be
        // stored.
        if(bundleExtras == null)
            bundleExtras = new Bundle();

        bundleExtras.putString("KEY_COME_FROM_SHORTCUT","KEY_COME_FROM_SHORTCUT");
        // The requested shortcut action is put back as a string under the same key, so
        // SecurityCheckFragment reads it beside the marker.
        if(getIntent() != null && getIntent().hasExtra("KEY_SHORTCUT_ACTION_REQUESTED"))
            bundleExtras.putString("KEY_SHORTCUT_ACTION_REQUESTED", getIntent().getStringExtra("KEY_SHORTCUT_ACTION_REQUESTED"));

        securityCheckFragment.setArguments(bundleExtras);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, securityCheckFragment, null);
        fragmentTransaction.commit();
    }

}
