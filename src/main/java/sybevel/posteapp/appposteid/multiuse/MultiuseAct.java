/*
 * Hosts one dialog fragment chosen from the DialogOptions in the launching intent, and reports the
 * pressed button back as this activity's result. onCreate reads the options, picks the fragment
 * type from the two message flags and hands the same options to that fragment as its arguments. A
 * button press from any of the three fragment types sets the result code to the button id and
 * finishes. A dismissal finishes without setting a result.
 */
package sybevel.posteapp.appposteid.multiuse;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;
import app.ui.dialog.MessageFragment2;

/**
 * Activity used to show a multiuse dialog fragment. It receives the button codes of all three
 * fragments it can host (DualButtonFragment, MessageFragment, MessageFragment2).
 */
public class MultiuseAct extends AppCompatActivity implements DualButtonFragment.DismissListener, DualButtonFragment.ButtonListener,
        MessageFragment.ButtonListener, MessageFragment.DismissListener,
        MessageFragment2.ButtonListener, MessageFragment2.DismissListener {
    @Override
    public void onDismissed(int dismissCode) {
        // No setResult here, so the caller receives the default result, RESULT_CANCELED, instead
        // of a button id.
        finish();
    }

    @Override
    public void onButtonClick(int buttonId) {
        setResult(buttonId);
        finish();
    }

    @Override
    public void onButtonClicked(int buttonId) {
        // This name comes from the other listener interface; routing it to onButtonClick makes
        // both behave the same.
        onButtonClick(buttonId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492899);

        // Only on first creation: after recreation the fragment manager restores the fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // The launching intent must carry DialogOptions under "MULTI_EXTRA", because the flags
            // are read from it right away.
            DialogOptions options = (DialogOptions) getIntent().getSerializableExtra("MULTI_EXTRA");
            Fragment multiuseFragment;

            // isMessage2 is tested first, so if both flags are set, MessageFragment2 wins.
            if (options.isMessage2) {
                multiuseFragment = new MessageFragment2();
            } else if (options.isMessage1) {
                multiuseFragment = new MessageFragment();
            } else {
                multiuseFragment = new DualButtonFragment();
            }

            Bundle args = new Bundle();
            args.putSerializable("MULTI_EXTRA", options);
            multiuseFragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The tag is DualButtonFragment.className whichever of the three fragment types was
            // created.
            fragmentTransaction.add(2131296686, multiuseFragment, DualButtonFragment.className);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }
}
