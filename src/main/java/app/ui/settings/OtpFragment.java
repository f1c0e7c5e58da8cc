/*
 * Shows an OTP entry screen and, on confirm, sends the code in an asynchronous JWT login request.
 * The outcome becomes either an access token, stored in AppState and handed to the host, or one of
 * several error dialogs. onCreateView wires the views and click handlers. The confirm handler
 * builds the request parameters, enqueues the call and reacts in handleResponse,
 * handleUnauthorized or handleFailure. Back and resend go to the host through OtpListener, and
 * onResume refreshes the info label from AppState. showRetryDialog, ClearOtpListener and the
 * failure dialog all read fields that onCreateView must have set.
 */
package app.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.AuthCallback;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.support.AppState;
import app.support.AppUtils;
import app.support.TrackingData;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fragment used to insert OTP.
 */
public class OtpFragment extends Fragment {
    /**
     * Holds the fully qualified class name.
     */
    public static String TAG = OtpFragment.class.getName();

    /**
     * Listener for actions performed in this page
     */
    public interface OtpListener{
        /**
         * Action related to OK button pressed
         */
        void onTokenReceived(String token);

        /**
         * Action related to BACK button
         */
        void onBack();

        /**
         * Action related to Resend OTP button pressed
         */
        void onResend();
    }

    /**
     * updateDeviceInfo checks this for null before appending the last message.
     */
    public CustomTextView infoText;

    /**
     * Read by ClearOtpListener and by the failure dialog's retry button, which both check it for
     * null before clearing its text.
     */
    public PosteEditText otpInput;

    public TextView backButton;

    public Button confirmButton;

    public Button resendButton;
    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView; it is set
     * nowhere else.
     */
    public Unbinder unbinder;

    /**
     * The hosting activity must be a BaseAct, an OtpListener and an AuthCallback, or the casts
     * below throw ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_settings_otp, container, false);
        unbinder = ButterKnife.bind(this, v);

        //Impostare la toolbar
        ((BaseAct) getActivity()).getToolbar().setTitleText(R.string.menu_disattiva_order);

        // Starts with the plain label. onResume, which follows view creation, then calls
        // updateDeviceInfo to append AppState's last message if there is one.
        infoText = v.findViewById(R.id.info_text);
        infoText.setText(getResources().getString(R.string.otp_label));

        otpInput = v.findViewById(R.id.otpEditText);
        // Numeric input type so the keyboard offers digits for the OTP.
        otpInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        backButton = v.findViewById(R.id.otpBackTextView);
        // Back is delegated to the host activity through OtpListener.onBack.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //torna indietro
                ((OtpListener)getActivity()).onBack();
            }
        });

        confirmButton = v.findViewById(R.id.otpConfermaButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null or empty entry makes the click do nothing: no request is sent and no
                // dialog is shown.
                Editable otp = otpInput.getText();

                //se otp ok chiamo doLogin
                if(otp != null && otp.length()>0){

                    // The progress shown here is hidden again at the start of each of the three
                    // callback methods below, as long as the fragment is still attached.
                    if( getActivity() != null )
                        ((BaseAct)getActivity()).showProgress(true);

                    //doLogin
                    Map<String,String> params = new HashMap<String, String>();
                    // The level is sent as the enum constant's ordinal, so reordering SpidLevel
                    // changes this value. For example, if LEVEL_HEADER_VALUE_6 were declared
                    // seventh, the string sent would be "6".
                    params.put("authLevel", "" + BaseLoginFragment.SpidLevel.LEVEL_HEADER_VALUE_6.ordinal());
                    // String concatenation calls toString on the Editable, giving the typed
                    // digits.
                    params.put("otp", ""+otp);
                    // A fresh random UUID per click, so two confirms with the same OTP still send
                    // different parameters.
                    params.put("nonce", UUID.randomUUID().toString());

                    // The string returned by requestWithParams for the login action and these
                    // parameters becomes the credential after the Bearer prefix.
                    String authorization = "Bearer " + AppUtils.requestWithParams(getContext(), "login", params);

                    RetrofitFactory factory = RetrofitFactory.getInstance(getContext());
                    ServerConfig.getServerUrls();
                    // Builds the login service client. The call below runs asynchronously and
                    // reports back through one of the three overridden handlers.
                    IActionsLogin actions = factory.createService("https://auth.example", IActionsLogin.class, null, true);
                    // The host activity is cast to app.auth.AuthCallback when the callback is
                    // created, before the request is sent.
                    actions.doLoginJWT(authorization).enqueue(new AuthCallback<Void>((app.auth.AuthCallback) getActivity()){
                        @Override
                        public void handleResponse(Call<Void> call, Response<Void> response) {
                            if(getActivity()!=null)
                                ((BaseAct)getActivity()).showProgress(false);
                            String accessToken = null;
                            try {
                                // A successful login carries its result in the X-RESULT header,
                                // which is decoded with AppUtils.decodeResult and parsed as JSON
                                // holding access_token. Several cases all end in the same tracking
                                // event and retry dialog: a missing or empty header, malformed
                                // JSON, an empty token, or any thrown exception.
                                String xResult = response.headers().get("X-RESULT");
                                if (xResult != null && !"".equals(xResult)) {
                                    String accessJson = AppUtils.decodeResult(getContext(), xResult);
                                    try {
                                        JSONObject jsonTokens = new JSONObject(accessJson);
                                        // getString throws JSONException when access_token is
                                        // absent, which lands in the inner catch below.
                                        accessToken = jsonTokens.getString("access_token");
                                        if (accessToken != null && !"".equals(accessToken)) {
                                            // The token and its creation time in milliseconds
                                            // replace AppState's tracking data before the host is
                                            // told.
                                            TrackingData res = new TrackingData();
                                            res.accessToken=accessToken;
                                            res.creationTime = System.currentTimeMillis();
                                            AppState.getInstance().trackingData=res;
                                            // This is null if the fragment was detached meanwhile;
                                            // the token is then still stored, but no listener is
                                            // notified.
                                            OtpListener listener = ((OtpListener)getActivity());
                                            if(listener!=null)
                                                listener.onTokenReceived(res.accessToken);
                                        } else {
                                            AppUtils.sendTrackingEvent(getString(R.string.generic_error), getString(R.string.generic_error_supplico), getString(R.string.chiudi));
                                            showRetryDialog(OtpFragment.this);

                                        }
                                    } catch (JSONException e) {
                                        AppUtils.sendTrackingEvent(getString(R.string.generic_error), getString(R.string.generic_error_supplico), getString(R.string.chiudi));
                                        showRetryDialog(OtpFragment.this);
                                    }
                                } else {
                                    AppUtils.sendTrackingEvent(getString(R.string.generic_error), getString(R.string.generic_error_supplico), getString(R.string.chiudi));
                                    showRetryDialog(OtpFragment.this);
                                }
                            } catch (Exception err) {
                                AppUtils.sendTrackingEvent(getString(R.string.generic_error), getString(R.string.generic_error_supplico), getString(R.string.chiudi));
                                err.printStackTrace();
                                showRetryDialog(OtpFragment.this);
                            }
                        }

                        @Override
                        public void handleUnauthorized(Call<Void> call, Response<Void> response) {
                            if(getActivity()!=null)
                                ((BaseAct)getActivity()).showProgress(false);
                            // There are three outcomes. Status 401 without X-ERR-CODE shows the
                            // retry dialog. Status 401 with X-ERR-CODE equal to USER_DISABLED
                            // shows the blocked-user dialog. Anything else, for example 401 with
                            // another code or a 403, goes to the base handler.
                            String xerr = response.raw().headers().get("X-ERR-CODE");
                            if (response.raw().code() == 401 && xerr == null) {
                                showRetryDialog(OtpFragment.this);
                            } else if (response.raw().code() == 401 && xerr != null && "USER_DISABLED".equals(xerr)) {
                                // The dialog needs an activity context, so a detached fragment
                                // shows nothing.
                                if (getActivity() == null)
                                    return;

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(R.string.utenza_bloccata)
                                        .setNeutralButton(R.string.accetto, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Same exit as DeactivateConfirmListener: cookies
                                                // are cleared even if the activity is gone, then the
                                                // deactivation activity leaves the flow.
                                                SharedCookieJar.getInstance().clear();
                                                FragmentActivity act = getActivity();
                                                if (act != null) {
                                                    DeactivateSH3ByOTPAct deactivatePidAct = (DeactivateSH3ByOTPAct) act;
                                                    deactivatePidAct.exitDeactivation();
                                                }
                                            }
                                        });
                                builder.setTitle(R.string.dialog_title);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                super.handleUnauthorized(call, response);
                            }
                        }

                        @Override
                        public void handleFailure(Call<Void> call, Throwable t) {
                            // Transport failures show an error dialog whose retry button only
                            // clears the OTP field; nothing is resent until the user confirms
                            // again.
                            BaseAct activity = (BaseAct) getActivity();
                            if (activity != null) {
                                activity.showProgress(false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(R.string.error_ko).setNeutralButton(R.string.riprova, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Checked the same way as in ClearOtpListener before the
                                        // entered code is cleared.
                                        if(otpInput!=null && otpInput.getText()!=null)
                                            otpInput.getText().clear();
                                    }
                                });
                                builder.setTitle(R.string.error_dialog_title);
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                    });
                }
            }
        });

        // Resend is delegated to the host activity through OtpListener.onResend.
        resendButton = v.findViewById(R.id.otpResendButton);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OtpListener)getActivity()).onResend();
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Relies on onCreateView having run for this view, since unbinder is assigned only there.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the label each time the fragment resumes, so a message stored in AppState
        // while the fragment was paused is shown.
        updateDeviceInfo();

    }

    /**
     * Update device label
     */
    public void updateDeviceInfo() {

        // For example, with label text L and lastMessage M the text becomes L, a space, then M.
        // With no lastMessage the current text is left unchanged rather than reset.
        String deviceInfo = getResources().getString(R.string.otp_label);
        if (infoText != null && AppState.getInstance().lastMessage!=null) {
            deviceInfo = deviceInfo + " " + AppState.getInstance().lastMessage;
            infoText.setText(deviceInfo);
        }
    }

    /**
     * Show warning dialog for errors
     */
    public static void showRetryDialog(final OtpFragment fragment){
        // Skipped when the fragment is detached, because the dialog needs an activity context.
        if (fragment.getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setMessage(R.string.attenzione);

            // The positive button, labelled R.string.annulla, clears the OTP so the user can
            // retype it. The negative button, labelled R.string.conferma, clears cookies and
            // leaves the deactivation flow.
            builder.setPositiveButton(R.string.annulla, new ClearOtpListener(fragment));
            builder.setNegativeButton(R.string.conferma, new DeactivateConfirmListener(fragment));
            builder.setTitle(R.string.dialog_title);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
