/*
 * Turns the change-password response into UI through the fragment given at construction. A 200
 * shows the listener's confirmation. A 400 looks up each semicolon-separated code of the
 * X-ERR-CODE header in AppState's extras map and shows the joined text through the listener. Any
 * other outcome, and a 400 whose codes yield no text, shows the generic error dialog.
 */
package app.passwordchange;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import app.support.AppState;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.passwordchange.ChangePasswdFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordCallback implements Callback {

    public final ChangePasswdFragment fragment;

    public ChangePasswordCallback(ChangePasswdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, Throwable t) {

        t.getLocalizedMessage();

        AppUtils.showGenericErrorDialog(fragment.getActivity());
    }

    @Override
    public void onResponse(Call call, Response response) {

        response.message();

        // Only exactly 200 counts as success; another 2xx code such as 204 falls to the generic
        // error branch.
        if (response.code() == HttpsURLConnection.HTTP_OK){
            if(fragment.listener != null) {
                fragment.listener.showMultiuseConfirmation();
            }
        } else if (response.code() == HttpsURLConnection.HTTP_BAD_REQUEST) {
            String headerErrCodes = response.headers().get("X-ERR-CODE");
            boolean showDefaultError = false;
            if (headerErrCodes != null && !headerErrCodes.equals("")) {
                Map<String, String> extras = AppState.getInstance().extras;
                if (extras != null) {
                    String message = "";
                    StringBuilder builder = new StringBuilder();
                    // For a header "A;B" where extras maps A to "x" and has no B, the message is
                    // "x\n"; codes with a missing or empty entry are skipped.
                    String[] keys = headerErrCodes.split(";");
                    for (String key : keys) {
                        String tmp = extras.get(key);
                        if (tmp != null && !tmp.equals("")) {
                            builder.append(tmp + "\n");
                        }
                    }
                    message = builder.toString();
                    if (message != null && !"".equals(message)) {

                        // With no listener the built message is not shown, and showDefaultError
                        // stays false, so no dialog appears.
                        if(fragment.listener != null) {
                            fragment.listener.showErrorDialog(message);
                        }
                    } else {
                        showDefaultError = true;
                    }
                } else {
                    showDefaultError = true;
                }
            } else {
                showDefaultError = true;
            }
            if (showDefaultError) {
                AppUtils.showGenericErrorDialog(fragment.getActivity());
            }
        } else {
            AppUtils.showGenericErrorDialog(fragment.getActivity());
        }
    }
}
