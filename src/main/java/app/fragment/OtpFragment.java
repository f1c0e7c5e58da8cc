/*
 * Shows an OTP entry screen for a login. On confirm it builds a login request from the code, an
 * auth level and a random nonce, sends it as a bearer token, and routes the outcome. A result
 * header that decodes to a token stores that token in AppState and tells the host that login
 * succeeded. A missing result, or a missing token, shows a retry dialog. Two specific 401 error
 * codes each show their own dialog, other unauthorized responses go to the base AuthCallback, and
 * transport failures show a connection dialog. The host activity must be both a BaseAct and a
 * FragmentHost, because it is cast to each. The static helpers are shared with RetryClickListener
 * and LoginRedirectListener.
 */
package app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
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

import app.network.AuthCallback;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.support.AppState;
import app.support.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

import retrofit2.Call;
import retrofit2.Response;

public class OtpFragment extends Fragment {
    public static String TAG = OtpFragment.class.getName();
    public CustomTextView userLabel;
    public PosteEditText otpField;
    public TextView alternativeLink;
    public Button confirmButton;
    public Button cancelButton;
    public Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_otp, container, false);
        // The returned unbinder is kept for onDestroyView. The views are also looked up by hand
        // below, so these fields do not depend on annotations.
        unbinder = ButterKnife.bind(this, v);
        BaseAct baseAct = (BaseAct) getActivity();
        // The cast requires the host to be a BaseAct and throws otherwise.
        baseAct.getToolbar().setTitleText(R.string.label_fragment_pwd_otp);

        userLabel = (CustomTextView) v.findViewById(R.id.tv_userMail);
        // Starts with the bare prefix; showUserName in onResume appends the stored value to it.
        userLabel.setText(getResources().getString(R.string.lda_send_push_to));

        otpField = v.findViewById(R.id.et_otp);
        // A numeric input type gives the field a digit keyboard.
        otpField.setInputType(InputType.TYPE_CLASS_NUMBER);

        alternativeLink = (TextView) v.findViewById(R.id.tv_whyMail);
        // Asks the host for a resend, which requires the host to implement FragmentHost.
        alternativeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentHost) getActivity()).onResendRequested();
            }
        });

        confirmButton = v.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Editable otpCode = otpField.getText();
                // With a null or empty field the click does nothing: no request and no dialog.
                if (otpCode != null && otpCode.length() > 0) {
                    // The progress indicator is shown only while the fragment is attached, and
                    // every callback below hides it again under the same check.
                    if (getActivity() != null) {
                        ((BaseAct) getActivity()).showProgress(true);
                    }
                    Map<String, String> invocationBodyData = new HashMap<>();
                    // The value is the enum constant's ordinal as a decimal string, so reordering
                    // that enum changes what is sent.
                    invocationBodyData.put("authLevel", "" + BaseLoginFragment.SpidLevel.LEVEL_HEADER_VALUE_2.ordinal());
                    // Concatenating with the empty string turns the Editable into its plain text.
                    invocationBodyData.put("otp", "" + otpCode);
                    // A fresh random nonce on each click makes two submissions of the same code
                    // produce different request bodies.
                    invocationBodyData.put("nonce", UUID.randomUUID().toString());

                    // The string returned for the "login" service and this body map becomes the
                    // bearer credential on the next line.
                    String serviceNameForInvocation = AppUtils.requestWithParams(getContext(), "login", invocationBodyData);
                    String jwtToken = "Bearer " + serviceNameForInvocation;

                    RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(getContext());

                    ServerConfig.getServerUrls();

                    IActionsLogin mActionsLogin = retrofitFactory.createService("https://auth.example", IActionsLogin.class, null, true);
                    // The host activity must implement AuthCallback as well as FragmentHost, or
                    // this cast throws.
                    mActionsLogin.doLoginJWT(jwtToken).enqueue(new AuthCallback<Void>((app.auth.AuthCallback) getActivity()) {
                        @Override
                        public void handleResponse(Call<Void> call, Response<Void> response) {
                            // The response can arrive after the fragment has detached, so the
                            // activity is checked before it is used.
                            if (OtpFragment.this.getActivity() != null) {
                                ((BaseAct) OtpFragment.this.getActivity()).showProgress(false);
                            }
                            // The response body is Void, and the outcome travels only in the
                            // X-RESULT header.
                            String result = response.headers().get("X-RESULT");

                            // A null or empty header skips decoding and goes straight to the retry
                            // dialog and the failure tracking event.
                            if (result != null && !"".equals(result)) {
                                String loginRes = AppUtils.decodeResult(OtpFragment.this.getContext(), result);
                                // The token defaults to the whole decoded text. If that text is a
                                // JSON object with a token key, the key's value replaces it; a
                                // parse error or a missing key leaves the default. For example,
                                // decoded text {"token":"abc"} gives abc, and plain abc stays abc.
                                String token = loginRes;
                                try {
                                    JSONObject jsonObject = new JSONObject(loginRes);
                                    token = jsonObject.getString("token");
                                } catch (JSONException e) {
                                    // il risultato decodificato resta il token
                                }
                                // A null token takes the same retry path as a missing header.
                                if (token != null) {
                                    // The token is stored in shared app state before the host is
                                    // notified, so it is already set when onLoginSuccess runs.
                                    AppState.getInstance().lastError = token;

                                    FragmentHost fragmentHost = (FragmentHost) OtpFragment.this.getActivity();
                                    // When the fragment has detached, the success is stored but
                                    // not reported to any host.
                                    if(fragmentHost != null) {
                                        fragmentHost.onLoginSuccess();
                                    }
                                }
                                else {
                                    // The retry dialog is shown first, and then the failure is
                                    // sent as a tracking event.
                                    OtpFragment.showRetryDialog(OtpFragment.this);
                                    AppUtils.sendTrackingEvent(OtpFragment.this.getString(R.string.ga_catLoginSh3Fail), OtpFragment.this.getString(R.string.ga_actOtpFail), OtpFragment.this.getString(R.string.ga_noLabel));
                                }
                            }
                            else {
                                // Same retry dialog and tracking event as the null-token branch,
                                // here for a missing result header.
                                OtpFragment.showRetryDialog(OtpFragment.this);
                                AppUtils.sendTrackingEvent(OtpFragment.this.getString(R.string.ga_catLoginSh3Fail), OtpFragment.this.getString(R.string.ga_actOtpFail), OtpFragment.this.getString(R.string.ga_noLabel));
                            }
                        }

                        @Override
                        public void handleUnauthorized(Call<Void> call, Response<Void> response) {
                            // When the fragment is detached, nothing runs: no dialog and no
                            // fallback to the base handler.
                            if (OtpFragment.this.getActivity() != null) {
                                ((BaseAct) OtpFragment.this.getActivity()).showProgress(false);

                                String errCode = response.headers().get("X-ERR-CODE");
                                // Status 401 with X-ERR-CODE NO_REASON offers a retry, which
                                // clears the OTP field, or an undo, which clears cookies, opens
                                // login and finishes the activity.
                                if (response.code() == 401 && errCode != null && "NO_REASON".equals(errCode)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(OtpFragment.this.getActivity());
                                    builder.setMessage(R.string.dlg_otpProblemsMsg).setPositiveButton(R.string.dlg_btnRetry, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            OtpFragment.clearOtp(OtpFragment.this);
                                        }
                                    }).setNegativeButton(R.string.dlg_btnUndo, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharedCookieJar.getInstance().clear();
                                            Intent i = new Intent(OtpFragment.this.getContext(), LoginAct.class);
                                            OtpFragment.this.startActivity(i);
                                            OtpFragment.this.getActivity().finish();
                                        }
                                    });
                                    builder.setTitle(R.string.dlg_error);
                                    builder.create().show();
                                } else if (response.code() == 401 && errCode != null && "USER_DISABLED".equals(errCode)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(OtpFragment.this.getActivity());
                                    builder.setMessage(R.string.dlg_disabledUserOTPMsg).setNeutralButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            SharedCookieJar.getInstance().clear();
                                            Intent i = new Intent(OtpFragment.this.getContext(), LoginAct.class);
                                            OtpFragment.this.startActivity(i);
                                            OtpFragment.this.getActivity().finish();
                                        }
                                    });
                                    builder.setTitle(R.string.dlg_error);
                                    builder.create().show();
                                } else {
                                    // Any other status or error code falls back to the base
                                    // AuthCallback's unauthorized handling.
                                    super.handleUnauthorized(call, response);
                                }
                            }
                        }

                        @Override
                        public void handleFailure(Call<Void> call, Throwable t) {
                            // A transport failure shows a connection dialog whose OK button clears
                            // the OTP field so a new code can be typed.
                            if (OtpFragment.this.getActivity() != null) {
                                ((BaseAct) OtpFragment.this.getActivity()).showProgress(false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(OtpFragment.this.getActivity());
                                builder.setMessage(R.string.dlg_connectionOverloadMsg).setNeutralButton(R.string.dlg_btnOk, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        OtpFragment.clearOtp(OtpFragment.this);
                                    }
                                });
                                builder.setTitle(R.string.dlg_attenzione);
                                builder.create().show();
                            }
                        }
                    });
                }
            }
        });

        cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FragmentHost) getActivity()).onBackRequested();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Relies on the unbinder set in onCreateView, so it fails if the view was never created.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is rebuilt on every resume, so it reflects the AppState value current at that
        // moment.
        showUserName();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A tracking event is sent each time the view is created, not only on the first display.
        AppUtils.sendTrackingEvent(getString(R.string.ga_catLoginSh3), getString(R.string.ga_actOtpInsert), getString(R.string.ga_noLabel));
    }

    /**
     * Sets the label to the prefix, a space and AppState's lastMessage. With prefix P and message
     * M the label reads "P M". If the label or the message is null, the label is left as it is.
     */
    public void showUserName() {
        String lbl_send_push_to = getResources().getString(R.string.lda_send_push_to);
        if (userLabel != null && AppState.getInstance().lastMessage != null) {
            StringBuilder userText = new StringBuilder(lbl_send_push_to).append(" ").append(AppState.getInstance().lastMessage);
            userLabel.setText(userText.toString());
        }
    }

    /**
     * Static so that dialog listeners can reset the field. It does nothing when the view is gone
     * or the field has no text.
     */
    public static void clearOtp(OtpFragment fragment) {
        if (fragment.otpField != null && fragment.otpField.getText() != null) {
            fragment.otpField.getText().clear();
        }
    }

    /**
     * Shows the same retry-or-undo choice as the NO_REASON case, built from the reusable listener
     * classes. Nothing is shown when the fragment has no activity.
     */
    public static void showRetryDialog(OtpFragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if(activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.dlg_otpProblemsMsg).setPositiveButton(R.string.dlg_btnRetry, new RetryClickListener(fragment)).setNegativeButton(R.string.dlg_btnUndo,
                    new LoginRedirectListener(fragment, activity)
            );
            builder.setTitle(R.string.dlg_error);
            builder.create().show();
        }
    }
}
