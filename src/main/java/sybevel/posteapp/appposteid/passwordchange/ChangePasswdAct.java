/*
 * Hosts ChangePasswdFragment and answers its callbacks: error alerts, a confirmation dialog and
 * navigation to login. onCreate sets welcomeDismissed and sessionExpired before super.onCreate,
 * then adds the fragment with the intent extras as its arguments. showMultiuseConfirmation sends a
 * tracking event and overlays a DualButtonFragment whose primary action is 123. Any button press
 * on that dialog, and any dismissal, ends in goToLogin, which starts LoginAct and finishes this
 * activity.
 */
package sybevel.posteapp.appposteid.passwordchange;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.support.AppUtils;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;

/**
 * Activity used for changing SPID password
 */
public class ChangePasswdAct extends NoMenuAct implements ChangePasswdFragment.ChangePasswdInteractionListener, DualButtonFragment.ButtonListener ,DualButtonFragment.DismissListener {

    /**
     * Adds the dialog fragment over the container with no tag; commitAllowingStateLoss lets it
     * commit even after state was saved, though such a commit is not kept on restore.
     */
    public void addMultiuseFragment(DialogOptions options) {

        Fragment multiuseFragment = new DualButtonFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", options);
        multiuseFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, multiuseFragment, null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onDismissed(int dismissCode) {
        // A dismissal is treated as pressing the primary action 123, so closing the dialog also
        // leads to login.
        onButtonClick(123);
    }

    @Override
    public void onButtonClick(int buttonId) {
        // Both branches call goToLogin, so every button id ends on the login screen.
        if (buttonId == 123)
            goToLogin();
        else
            goToLogin();
    }

    @Override
    public void showErrorDialog(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message)
                .setNeutralButton(2131755328, new DialogInterface.OnClickListener() {
                            // The handler is empty; AlertDialog closes itself on a button press,
                            // so the neutral button only closes the alert.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );

        alertBuilder.setTitle(2131756058);
        alertBuilder.create().show();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate, so they are already in place when the base
        // class's onCreate runs.
        welcomeDismissed = true;
        sessionExpired = true;
        super.onCreate(savedInstanceState);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            Fragment changePasswdFragment = new ChangePasswdFragment();
            // The intent extras become the fragment's arguments, which is where it looks up
            // "USERNAME_SPID".
            changePasswdFragment.setArguments(getIntent().getExtras());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.container, changePasswdFragment, ChangePasswdFragment.TAG);
            fragmentTransaction.commit();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The toolbar is set again on every resume, not only on first creation.
        getToolbar().setToolbarVisible(true);
        getToolbar().setTitleText(getResources().getString(2131755373));
    }

    @Override
    public void goToLogin() {
        Intent intent = new Intent();
        intent.setClass(this,LoginAct.class);
        startActivity(intent);
        // finish removes this activity, so Back from login does not return to the password form.
        finish();
    }

    @Override
    public void showMultiuseConfirmation(){
        AppUtils.sendTrackingEvent(getString(2131755164),
                getString(2131755165), getString(2131755289));

        DialogOptions options = new DialogOptions();
        options.background = 2131099734;
        options.image = 2131231034;
        options.title = 2131755902;
        options.subtitle = 2131755887;
        options.primaryButtonStyle = 5;
        options.primaryButtonText = 2131755328;
        // 123 is the id that onButtonClick receives, and it is the same value onDismissed
        // forwards.
        options.primaryButtonAction = 123;
        addMultiuseFragment(options);
    }
}
