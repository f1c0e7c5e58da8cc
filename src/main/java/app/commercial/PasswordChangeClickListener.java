/*
 * Button listener for the alert that LoginResponseCallback shows when the stored X-PID is missing
 * or differs. It dismisses the dialog and, if the fragment still has an activity, adds a
 * CommercialFragment to the container with a fade.
 */
package app.commercial;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentTransaction;

import sybevel.posteapp.appposteid.R;

import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;

public class PasswordChangeClickListener implements DialogInterface.OnClickListener{

    public final BaseLoginFragment fragment;

    public PasswordChangeClickListener(BaseLoginFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (fragment.getActivity() != null) {
            FragmentTransaction ft = fragment.getActivity()
                    .getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container,
                    new CommercialFragment(),
                    CommercialFragment.TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Unlike the state-loss commit in LoginResponseCallback, a plain commit throws if the
            // activity has already saved its state.
            ft.commit();
        }
    }
}
