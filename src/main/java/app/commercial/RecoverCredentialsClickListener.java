/*
 * Dialog listener that opens the credential recovery page. Below API 19 it goes through AppUtils;
 * otherwise it starts WebViewAct with the page key as the PAGE extra.
 */
package app.commercial;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import app.support.AppUtils;

import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.webview.WebViewAct;

public class RecoverCredentialsClickListener implements DialogInterface.OnClickListener {

    public final BaseLoginFragment fragment;

    public RecoverCredentialsClickListener(BaseLoginFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Versions before API 19 take the AppUtils route, and only when an activity is still
        // attached.
        if (Build.VERSION.SDK_INT < 19) {
            if (fragment.getActivity() != null)
                AppUtils.openRecoverCredentialsPage(fragment.getActivity());
        } else {
            Intent intent = new Intent(fragment.getActivity(),
                    WebViewAct.class);
            // WebViewAct receives a key here, not an address.
            intent.putExtra("PAGE",
                    "RECUPERO_CREDENZIALI_PAGE_KEY");
            fragment.startActivity(intent);
        }
    }
}
