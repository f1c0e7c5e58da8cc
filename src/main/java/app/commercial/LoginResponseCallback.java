/*
 * Handles the result of the login request enqueued by LoginFragmentBinder and updates the fragment
 * given at construction. A transport failure, or any status other than 200 or 401, clears the
 * password and shows a generic error dialog. A 401 is dispatched first on the X-PI header and then
 * on X-ERR-CODE. The outcome is a dialog fragment, a LoginCallback notification or the recover
 * dialog. A 200 with an X-PID header saves credential state, then either opens the next screen,
 * starts deactivation or shows an alert.
 */
package app.commercial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.support.AnalyticsHelper;
import app.support.AppState;
import app.support.AppUtils;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.CommonBaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginResponseCallback implements Callback<Void> {

    /**
     * Held for the whole request. The response may arrive after the fragment was detached, which
     * is why many steps check getActivity, isAdded or a field for null first.
     */
    public final BaseLoginFragment fragment;
    /**
     * The user id typed at login. It is saved as username_posteid on USER_DISABLED and on a 200
     * with X-PID when no deactivation is pending, and is passed to onError on
     * CHANGE_PASSWORD_REQUIRED.
     */
    public final String username;

    public LoginResponseCallback(BaseLoginFragment fragment, String username) {
        this.fragment = fragment;
        this.username = username;
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        String tag = fragment.TAG;
        String logMessage = "" + t.getLocalizedMessage();

        // getActivity is null if the fragment was detached while the request was in flight.
        if (fragment.getActivity() != null) {
            ((BaseAct) fragment.getActivity()).showProgress(false);
        }

        AppUtils.showErrorDialogWithCancel(fragment.getActivity());

        // Clearing the password forces a fresh entry for the next attempt.
        if (fragment.lgPasswordET != null) {
            fragment.lgPasswordET.setText("");
        }
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {

        // A null activity only skips hiding the progress; the status handling below still runs.
        CommonBaseAct activity = (BaseAct) fragment.getActivity();

        if (activity != null) {
            activity.showProgress(false);
        }

        String tag = fragment.TAG;
        int responseCode = response.code();
        String responseCodeMessage = "";
        // Each header lookup yields null when the header is absent, which is why the branches
        // below check for null before comparing.
        String xePI = response.headers()
                .get("X-PI");
        String xePID = response.headers()
                .get("X-PID");
        String strErrCode = response.headers().get("X-ERR-CODE");
        responseCodeMessage += response.code();
        String logMessage = "X-PI : " + xePI;
        // Every 401 enables the tooltips on both fields and clears the password before the
        // header-specific handling.
        if (responseCode == 401) {
            if (fragment.lgUserIdET != null) {
                fragment.lgUserIdET.setToolTipShowEnabled(true);
            }
            if (fragment.lgPasswordET != null) {
                fragment.lgPasswordET.setToolTipShowEnabled(true);
            }
            if (fragment.lgPasswordET != null) {
                fragment.lgPasswordET.setText("");
            }
            if (xePI != null
                    && !"".equals(xePI)
                    && "1".equals(xePI)) {

                FragmentActivity fragmentActivity = fragment.getActivity();
                if (fragmentActivity == null) return;

                FragmentManager fm = fragmentActivity.getSupportFragmentManager();
                Fragment multiFrag = fm.findFragmentByTag(DualButtonFragment.className);
                // The dialog fragment is added only when none with this tag is visible, so
                // repeated 401 responses do not stack copies.
                if (multiFrag == null || !multiFrag.isVisible()) {

                    DialogOptions opt = new DialogOptions();
                    opt.background = 2131099677;
                    opt.image = 2131230819;
                    opt.title = 2131755708;
                    opt.subtitle = 2131755730;
                    opt.primaryButtonStyle = 5;
                    opt.primaryButtonText = 2131755392;
                    opt.secondaryButtonText = 2131755326;
                    opt.secondaryButtonStyle = 3;
                    opt.secondaryButtonAction = 999;

                    // The primary action and the dismiss result share the same value, so both
                    // report the same outcome.
                    opt.primaryButtonAction = 123;
                    opt.dismissResult = 123;

                    multiFrag = new DualButtonFragment();
                    Bundle b = new Bundle();
                    // The options reach the dialog fragment as a serializable argument under
                    // MULTI_EXTRA, so DialogOptions must stay Serializable.
                    b.putSerializable("MULTI_EXTRA", opt);
                    multiFrag.setArguments(b);

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.container,
                            multiFrag,
                            DualButtonFragment.className);
                    ft.addToBackStack(null);
                    // commitAllowingStateLoss lets the add run even when the response arrives
                    // after the activity saved its state, at the cost of losing the addition on
                    // restore.
                    ft.commitAllowingStateLoss();
                }

                AnalyticsHelper.getInstance().trackStateSet(fragment.getString(2131755125), fragment.getString(2131755128), null);
            } else if (xePI != null
                    && !"".equals(xePI)
                    && ("2".equals(xePI)
                    || "3".equals(xePI))) {

                // X-PI of 2 or 3 differs from 1 in two ways: it also clears the user id field, and
                // its dialog sets only a primary button.
                FragmentActivity fragmentActivity = fragment.getActivity();
                if (fragmentActivity == null) return;

                FragmentManager fm = fragmentActivity.getSupportFragmentManager();
                Fragment multiFrag = fm.findFragmentByTag(DualButtonFragment.className);
                if (multiFrag == null || !multiFrag.isVisible()) {

                    if (fragment.lgUserIdET != null) {
                        fragment.lgUserIdET.setText("");
                    }

                    DialogOptions opt = new DialogOptions();
                    opt.background = 2131099677;
                    opt.image = 2131230819;
                    opt.title = 2131755708;
                    opt.subtitle = 2131755729;
                    opt.primaryButtonStyle = 5;
                    opt.primaryButtonText = 2131755392;

                    opt.primaryButtonAction = 123;
                    opt.dismissResult = 123;

                    multiFrag = new DualButtonFragment();
                    Bundle b = new Bundle();
                    b.putSerializable("MULTI_EXTRA", opt);
                    multiFrag.setArguments(b);

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(R.id.container,
                            multiFrag,
                            DualButtonFragment.className);
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }

                AnalyticsHelper.getInstance().trackStateSet(fragment.getString(2131755121), fragment.getString(2131755124), null);


            } else if (strErrCode != null && !strErrCode.equals("")) {
                // 401
                if (strErrCode.equals("USER_DISABLED")) {
                    // USER_DISABLED makes the hosting activity, which must implement
                    // LoginCallback, receive onCancel, and then saves the username. A null
                    // activity skips both.
                    BaseLoginFragment.LoginCallback fragmentCall;
                    fragmentCall = (BaseLoginFragment.LoginCallback) fragment.getActivity();
                    if (fragmentCall != null) {
                        fragmentCall.onCancel();
                        SharedPreferences prefs = fragment.getContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the value is stored before this callback
                        // returns.
                        prefs.edit().putString("username_posteid", username).commit();
                    }
                } else if (strErrCode.equals("CHANGE_PASSWORD_REQUIRED")) {
                    BaseLoginFragment.LoginCallback fragmentCall;
                    fragmentCall = (BaseLoginFragment.LoginCallback) fragment.getActivity();
                    if (fragmentCall != null) {
                        fragmentCall.onError(username);
                    }
                } else {
                    BaseLoginFragment.showRecoverDialog(fragment);
                }
            } else {
                // This also covers a 401 whose X-PI is absent or unrecognised and which has no
                // error code. For example, X-PI "4" with no X-ERR-CODE ends here.
                BaseLoginFragment.showRecoverDialog(fragment);
            }
        } else if (responseCode == 200) {
            // A 200 that arrives after the fragment was removed is ignored entirely, so no state
            // is saved.
            if (!fragment.isAdded()) return;
            AppUtils.sendTrackingEvent(fragment.getString(2131755019),
                    fragment.getString(2131755021),
                    fragment.getString(2131755284));
            AppState.getInstance().userUnID = null;

            // Success needs a non-empty X-PID. A 200 without one is handled like a failed login:
            // the password is cleared and the recover dialog is shown.
            if (xePID != null && !"".equals(xePID)) {
                // With no deactivation pending, the received header values and the username are
                // stored. The encoded certificate becomes the default in AppState, the certificate
                // state is refreshed and the menu is rebuilt.
                if (!fragment.needDeactivate) {
                    SharedPreferences p = fragment.getContext().getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
                    p.edit().putString("CERT_USERNAME_KEY", xePI).commit();
                    p.edit().putString("CERT_USER_SH_KEY", xePID).commit();
                    SharedPreferences prefs = fragment.getContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                    prefs.edit().putString("username_posteid", username).commit();

                    String encodedCertBase64 = AppUtils.getEncodedCertificate(fragment.getContext());
                    AppState.getInstance().defCert = encodedCertBase64;

                    AppUtils.updateCertificateState(fragment.getContext());

                    // A failure while rebuilding the menu is swallowed, so it cannot stop the flow
                    // from reaching the screen change below.
                    try {
                        AppState.getInstance().navMenuBuilder.buildMenu(AppUtils.convertAppsToItems((Context) fragment.getActivity(), AppState.getInstance().apps));
                    } catch (Exception e) {
                        String errorMessage = " " + e.getMessage();
                    }
                }

                // The save block above is skipped when needDeactivate is true, so the stored X-PID
                // here comes from an earlier login. A missing or different value leads to an alert
                // whose button runs PasswordChangeClickListener. A match starts deactivation,
                // clears both pending flags and finishes the activity.
                if (AppState.getInstance().dialogShown && fragment.needDeactivate) {
                    String savedXePID = fragment.getContext().getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getString(
                            "CERT_USER_SH_KEY", "");
                    if (savedXePID.equals("") || !savedXePID.equals(xePID)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                        builder.setMessage(2131755495).setNeutralButton(2131755883, new PasswordChangeClickListener(fragment));
                        builder.setTitle(2131756058);
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // Dismetto certificati
                        Intent i = new Intent(fragment.getContext(), DeactivateSH3ByOTPAct.class);
                        fragment.startActivity(i);
                        fragment.unlockPending = false;
                        fragment.needDeactivate = false;
                        fragment.getActivity().finish();
                    }

                } else {
                    // Reached whenever needDeactivate or dialogShown is false.
                    fragment.openNextScreen();
                }
            } else {
                if (fragment.lgPasswordET != null) {
                    fragment.lgPasswordET.setText("");
                }
                BaseLoginFragment.showRecoverDialog(fragment);
            }
        } else {

            // Any other status, such as 403 or 500, ends here.
            if (fragment.lgPasswordET != null) {
                fragment.lgPasswordET.setText("");
            }

            AppUtils.showErrorDialogWithCancel(fragment.getActivity());
        }
    }
}
