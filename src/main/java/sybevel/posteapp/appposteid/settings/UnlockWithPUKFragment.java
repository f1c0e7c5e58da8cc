/*
 * Form that unlocks a blocked PosteID code by PUK. The confirm button builds a JOD request holding
 * realm "spid", the typed PUK and the JODSESSIONPI cookie value as SSO token, then sends it with
 * the device identifier to unlockPosteIDCode. A command result of "0" clears AppState.pidBlocked
 * and asks the host to show the success screen. Any other outcome clears the PUK field and goes to
 * handleUnlockError, which picks a dialog or the failure screen by reason code. The host activity
 * must implement UnlockHost and app.auth.AuthCallback and extend BaseAct.
 */
package sybevel.posteapp.appposteid.settings;

import okhttp3.Cookie;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteEditPassword;

import java.util.HashMap;
import java.util.Random;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.BaseJODResponse;
import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.sbloccapid.SbloccaCodicePidReq;
import app.network.AuthCallback;
import sybevel.posteapp.appposteid.restclient.IActionsPosteID;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.support.AppUtils;
import app.support.AppState;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class UnlockWithPUKFragment extends Fragment {
    @BindView(R.id.sblocConfermaBtn)
    CustomButton sblocConfermaBtn;
    @BindView(R.id.sblocForgotTV)
    CustomTextView sblocForgotTV;
    @BindView(R.id.sblocPUKCodePEP)
    PosteEditPassword sblocPUKCodePEP;
    /**
     * Class-name tag, kept for logging; the shown code only copies it into unused locals.
     */
    String tag = UnlockWithPUKFragment.class.getName();
    /**
     * Set in onCreateView and released in onDestroyView; the bound views are unusable after that.
     */
    protected Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sblocca_poste_id_code, container, false);
        this.unbinder = ButterKnife.bind(this, rootView);
        this.sblocForgotTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ((UnlockHost) UnlockWithPUKFragment.this.getActivity()).showCustomerServiceDialog();
            }
        });
        this.sblocConfermaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Guards against a click arriving after the views were unbound or before the field
                // has text.
                if (UnlockWithPUKFragment.this.sblocPUKCodePEP == null || UnlockWithPUKFragment.this.sblocPUKCodePEP.getText() == null) {
                    return;
                }
                int length = UnlockWithPUKFragment.this.sblocPUKCodePEP.getText().length();
                String logTag = UnlockWithPUKFragment.this.tag;
                // An empty field does nothing, with no request and no error shown.
                if (length > 0) {
                    String pukToChek = UnlockWithPUKFragment.this.sblocPUKCodePEP.getText().toString();
                    final UnlockWithPUKFragment fragment = UnlockWithPUKFragment.this;
                    // The return value is ignored; the next line reads the static
                    // RetrofitFactory.instance, so this call has to come first.
                    RetrofitFactory.getInstance(fragment.getContext());
                    IActionsPosteID iActionsPosteID = RetrofitFactory.instance.createService(ServerConfig.getInstance().getBaseUrl(), IActionsPosteID.class, GsonConverterFactory.create(), true);
                    String deviceUuid = AppUtils.getUserIdentifier(fragment.getContext());
                    SbloccaCodicePidReq requestBody = new SbloccaCodicePidReq();
                    requestBody.setRealmName("spid");
                    requestBody.setPuk(pukToChek);
                    JODRequest req = new JODRequest();
                    // The client id is "main-" plus a random int, which can be negative, e.g.
                    // "main-42" or "main--7".
                    req.getHeader().setClientid("main-" + new Random().nextInt());
                    Cookie cookie = SharedCookieJar.getInstance().findCookieByName("JODSESSIONPI");
                    // With no JODSESSIONPI cookie the token is sent as an empty string rather than
                    // null.
                    String tokenToSend = "";
                    if (cookie != null) {
                        tokenToSend = cookie.value();
                    }
                    requestBody.setSsoToken(tokenToSend);
                    req.setBody(requestBody);
                    // The activity is cast to app.auth.AuthCallback for the callback constructor,
                    // so a host not implementing it throws ClassCastException here.
                    iActionsPosteID.unlockPosteIDCode(deviceUuid, req).enqueue(new AuthCallback<BaseJODResponse>((app.auth.AuthCallback) fragment.getActivity()) {
                        @Override
                        public final void handleFailure(Call<BaseJODResponse> call, Throwable t) {
                            String logTag = UnlockWithPUKFragment.this.tag;
                            t.getLocalizedMessage();
                            // A transport failure passes an empty code, which lands in
                            // handleUnlockError's default branch and shows the generic error
                            // dialog.
                            UnlockWithPUKFragment.this.handleUnlockError("");
                        }

                        @Override
                        public final void handleResponse(Call<BaseJODResponse> call, Response<BaseJODResponse> response) {
                            String errorCode = "";
                            boolean success = false;
                            // Only HTTP 200 with a body, a command header and a command result is
                            // examined; any other response keeps errorCode as "" and success as
                            // false.
                            if (response.code() == 200) {
                                BaseJODResponse baseResponse = response.body();
                                if (!(baseResponse == null || baseResponse.getResponseHeaderJODCommand() == null || baseResponse.getResponseHeaderJODCommand().getCommandResult() == null)) {
                                    // Result "0" is success; any other result supplies its reason
                                    // code, e.g. "QUATEREN-6" routes to the failure screen.
                                    if (baseResponse.getResponseHeaderJODCommand().getCommandResult().equals("0")) {
                                        success = true;
                                        // Clearing the shared flag changes where the host sends
                                        // the user on close and back, to finish or home instead of
                                        // login.
                                        AppState.getInstance().pidBlocked = false;
                                    } else {
                                        errorCode = baseResponse.getResponseHeaderJODCommand().getCommandResultReason();
                                    }
                                }
                            }
                            if (!success) {
                                String logTag = UnlockWithPUKFragment.this.tag;
                                // The field is emptied before the error is shown, so a retry
                                // starts from a blank PUK.
                                if (UnlockWithPUKFragment.this.sblocPUKCodePEP != null) {
                                    UnlockWithPUKFragment.this.sblocPUKCodePEP.setText(null);
                                }
                                UnlockWithPUKFragment.this.handleUnlockError(errorCode);
                            } else if (UnlockWithPUKFragment.this.getActivity() != null) {
                                ((UnlockHost) UnlockWithPUKFragment.this.getActivity()).showUnlockResult(true);
                            }
                        }
                    });
                }
            }
        });
        this.sblocPUKCodePEP.addInputFilter();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.sendAnalyticsEvent(getString(R.string.SBL01), getString(R.string.SBL01v), null);
        AppUtils.sendTrackingEvent(getString(R.string.SBL01), getString(R.string.SBL01v), getString(R.string.adobe_group_impostazioni));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseAct) getActivity()).toolbar.showBackButton(true);
        ((BaseAct) getActivity()).toolbar.setTitleText(R.string.title_unlock_eith_pid);
        ((BaseAct) getActivity()).toolbar.hideRightItems();
        ((BaseAct) getActivity()).toolbar.hideLeftItems();
    }

    public final void handleUnlockError(String errorCode) {
        // The response can arrive after the fragment is detached, when getString and getActivity
        // would fail, so nothing is shown or tracked then.
        if (!isAdded()) {
            return;
        }
        // Null is mapped to "" because switching on a null String throws NullPointerException.
        switch (errorCode == null ? "" : errorCode) {
            // "QUATEREN-5" offers a retry, which only closes the dialog, or an interrupt, which asks
            // the host to close.
            case "QUATEREN-5":
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.sblocca_error_puk).setPositiveButton(R.string.btn_label_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.btn_label_interrompi, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        ((UnlockHost) UnlockWithPUKFragment.this.getActivity()).onCloseRequested();
                    }
                });
                builder.setTitle(R.string.title_avviso);
                builder.create().show();
                break;
            // "QUATEREN-6" shows the failed-unlock screen instead of a dialog.
            case "QUATEREN-6":
                ((UnlockHost) getActivity()).showUnlockResult(false);
                break;
            // Every other code, including "" from failures and non-200 responses, shows the
            // generic error dialog.
            default:
                AppUtils.showGenericErrorDialog(getActivity());
                break;
        }
        // The error event is tracked after every branch, including the dialog cases, once per
        // failed attempt.
        AppUtils.sendAnalyticsEvent(getString(R.string.SBL01_b), getString(R.string.SBL01_bv), null);
        AppUtils.sendTrackingEvent(getString(R.string.SBL01_b), getString(R.string.SBL01_bv), getString(R.string.adobe_group_impostazioni));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings so the fields stop referring to the destroyed view.
        this.unbinder.unbind();
    }
}
