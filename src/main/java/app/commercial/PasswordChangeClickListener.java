package app.commercial;

import android.content.DialogInterface;

import c.j.a.m;

import com.google.android.material.R;

import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;

public class PasswordChangeClickListener implements DialogInterface.OnClickListener{

    public final BaseLoginFragment fragment;

    public PasswordChangeClickListener(BaseLoginFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Dismisses the dialog first, then shows CommercialFragment in R.id.container, but only while
     * the fragment is attached.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        if (fragment.getActivity() != null) {
            m ft = fragment.getActivity()
                    .getSupportFragmentManager().a();
            ft.a(R.id.container,
                    new CommercialFragment(),
                    CommercialFragment.TAG);
            c.j.a.a_2 backStackRecord = (c.j.a.a_2) ft;
            backStackRecord.g = 4099;
            backStackRecord.a();
        }
    }
}
