/*
 * Runs a PIN login in two network steps. requestChallenge posts a "login" request and
 * ChallengeCallback hands a "v4_success" body to signChallenge. signChallenge signs the challenge
 * with the pin field through ScaLibrary and posts the signature, and NativeAzCallback stores the
 * returned token and profile data, then calls notifyListener. Every failure path funnels into
 * showErrorDialog, which chooses a dialog or a FragmentListener callback by ErrorType. The host
 * must implement FragmentListener (checked in onAttach) and be a BaseAct, because progress and
 * toolbar calls cast getActivity() to it.
 */
package sybevel.posteapp.appposteid.loginposteidcode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import common.util.text.log.AppLog;
import app.logincode.LoginCodeCancelListener;
import app.logincode.LoginCodeConfirmListener;
import app.logincode.LoginCodeDismissListener;
import app.logincode.LoginCodeNeutralListener;
import app.logincode.LoginCodeTextWatcher;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.network.SharedCookieJar;
import app.profile.JsonUtils;
import app.auth.device.AuthMethod;
import app.auth.device.ExtendedDeviceInfo;
import sca.client.ScaLibrary;
import sca.client.request.SignRequest;
import app.support.AccessModel;
import app.support.AppState;
import app.support.AccessibilityUtils;
import app.support.AppUtils;
import app.support.SessionData;
import app.ui.util.AlphanumericFilter;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.CommonBaseAct;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.models.login.NativeAzV4Res;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginPosteIdCodeFragment extends Fragment {

    public static final String TAG = LoginPosteIdCodeFragment.class.getSimpleName();

    /**
     * Callbacks to the host activity. The field holding it is set in onAttach and nulled in
     * onDetach, so most call sites check it for null first.
     */
    public interface FragmentListener {
        void onLoginRequired();
        void onFallbackRequested();
        void onQrCodeClicked();
        void onSh3Locked();
        void onChallengeCompleted();
        void onPinRetry();
        void onFragmentAction();
        void onCancel();
        void onPasswordChangeRequired();
    }

    /**
     * showErrorDialog has branches for POSTEID_CODE_WRONG, POSTEID_SH3_LOCKED and
     * SH3_USER_CERT_NOT_FOUND. Any other value, UNKNOWN included, gets the generic dialog.
     */
    public enum ErrorType {
        UNKNOWN, OK, POSTEID_CODE_WRONG, POSTEID_CODE_NOT_ENABLED_BY_SPID, POSTEID_SH3_LOCKED, SH3_USER_CERT_NOT_FOUND
    }

    public View rootView;
    /**
     * Returned by the bind in onCreateView and released in onDestroyView.
     */
    public Unbinder unbinder;

    /**
     * View fields stay null until onCreateView binds them to the inflated layout.
     */
    public CustomTextView titleloginPosteIDCodeTV;

    public PinEntryEditText codeLoginPosteIDCodePET;

    public TextView textContentLoginPosteIDCodeTV;

    public TextView toUserPasswordLoginPosteIDCodeTV;

    public LinearLayout qrCodeLoginPosteIDCodeLL;

    public FragmentListener listener;

    public TextWatcher textWatcher;

    /**
     * The code that signChallenge uses as SignRequest.firstPart and sends as "userpin". It must
     * hold a value before the challenge response arrives.
     */
    public String pin;

    /**
     * Kept so that onPause can cancel it. ChallengeCallback.onFailure treats a canceled call as
     * silent.
     */
    public Call challengeCall;

    public LoginPosteIdCodeFragment() {
        // Required empty public constructor
    }

    /**
     * Shows the progress spinner and sends the challenge request. isFingerprintAuth travels inside
     * ChallengeCallback to signChallenge, where it picks the authzTool. The spinner stays up until
     * NativeAzCallback or showErrorDialog hides it. The caller must be attached to a BaseAct, or
     * the cast and getActivity() calls throw.
     */
    public void requestChallenge(final boolean isFingerprintAuth) throws Exception {
        ((BaseAct) getActivity()).showProgress(true);

        // CLEAR THE PIN FIELD
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (codeLoginPosteIDCodePET != null) {
                    codeLoginPosteIDCodePET.setText("");
                }
            }
        }, 400);

        // The challenge request adds no query parameters of its own; only what requestWithParams
        // builds for the "login" action is sent.
        Map queryData = new HashMap();

        String requestBody = AppUtils.requestWithParams(getActivity().getApplicationContext(), "login", queryData);

        RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(getActivity().getApplicationContext());
        ServerConfig.getInstance();

        challengeCall = retrofitFactory.createService("https://id.example", IActionsLogin.class, GsonConverterFactory.create(), false).getNativeChallenge(
                RequestBody.create(MediaType.parse("text/plain"), requestBody));

        challengeCall.enqueue(new LoginPosteIdCodeFragment.ChallengeCallback(isFingerprintAuth));
    }

    /**
     * The success exit of the login flow. The fingerprint subclass overrides it to insert an
     * enrollment prompt before this runs.
     */
    public void notifyListener() {
        if (listener != null) {
            listener.onChallengeCompleted();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * In sh3Mobile mode this opens DeactivateSH3ByOTPAct and finishes the host. Otherwise it asks
     * the host to show the login screen.
     */
    public void onButtonPressed() {
        if (SessionData.getInstance().sh3Mobile) {
            Intent intent = new Intent(getActivity(), DeactivateSH3ByOTPAct.class);
            startActivity(intent);
            getActivity().finish();
        } else {
            if (listener != null) {
                listener.onLoginRequired();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(2131492972, container, false);

        // Must run before any bound view field is touched below; otherwise those fields are still
        // null.
        unbinder = ButterKnife.bind(LoginPosteIdCodeFragment.this, rootView);

        titleloginPosteIDCodeTV.setText(getResources().getString(2131755393) + " " + AppUtils.getProfileName(getActivity()));

        textWatcher = new LoginCodeTextWatcher(this);

        codeLoginPosteIDCodePET.addTextChangedListener(textWatcher);

        // sh3Mobile decides whether the explanatory text is shown and which label the link below
        // carries.
        if (SessionData.getInstance().sh3Mobile) {
            textContentLoginPosteIDCodeTV.setVisibility(View.INVISIBLE);
            toUserPasswordLoginPosteIDCodeTV.setText(2131756029);
        } else {
            textContentLoginPosteIDCodeTV.setVisibility(View.VISIBLE);
            toUserPasswordLoginPosteIDCodeTV.setText(2131755279);
        }

        // Copies the existing filters and puts AlphanumericFilter in front rather than replacing
        // them. Filters run in array order, so a [maxLength] array becomes [Alphanumeric,
        // maxLength] and each character is screened first.
        ArrayList<InputFilter> inputFilters = new ArrayList<InputFilter>(Arrays.asList(codeLoginPosteIDCodePET.getFilters()));
        inputFilters.add(0, new AlphanumericFilter());
        InputFilter[] newInputFilters = new InputFilter[inputFilters.size()];
        inputFilters.toArray(newInputFilters);
        codeLoginPosteIDCodePET.setFilters(newInputFilters);

        qrCodeLoginPosteIDCodeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onQrCodeClicked();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views. Fields bound in onCreateView must not be used after this.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the challenge call is tracked here. Cancelling it makes ChallengeCallback.onFailure
        // hide the spinner without an error dialog.
        if (challengeCall != null && !challengeCall.isCanceled()) {
            challengeCall.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseAct) getActivity()).getToolbar().setVisibility(View.VISIBLE);
        ((BaseAct) getActivity()).getToolbar().setTitleText(2131756045);

        // The QR entry is hidden unless the preference is set; an absent key counts as false.
        boolean isQRCodeLoginEnabled = getActivity().getSharedPreferences("general_preferences", Context.MODE_PRIVATE).getBoolean("QRCODE_ENABLED_KEY", false);
        if(isQRCodeLoginEnabled){
            qrCodeLoginPosteIDCodeLL.setVisibility(View.VISIBLE);
        }else{
            qrCodeLoginPosteIDCodeLL.setVisibility(View.GONE);
        }

        String loginPosteIdLabel = "Inserisci il codice MyID per entrare nell\'App. Oppure accedi con nome utente e password.";
        // Reads the login prompt aloud for accessibility services each time the fragment resumes.
        AccessibilityUtils.announceToAccessibility(getActivity(), loginPosteIdLabel);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.sendTrackingEvent(getString(2131755022), getString(2131755025), getString(2131755284));
    }

    /**
     * doubleAuth switches authzTool from POSTEID to FINGER. The device signs the challenge data
     * with the pin and randK as key parts. The signature JSON and the device id are wrapped into a
     * "login" request body for nativeAz. Any exception while building the request, including a
     * signing failure, ends in the generic error dialog.
     */
    public void signChallenge(ChallengeV4Res challengeResponse, boolean doubleAuth) {
        try {
            AuthMethod factor1 = AuthMethod.POSTEID;
            if (doubleAuth) {
                factor1 = AuthMethod.FINGER;
            }

            String clusterIDLabel = "Cluster ID : " + challengeResponse.getClusterID();
            String clusterId = challengeResponse.getClusterID();

            ScaLibrary sca = ScaLibrary.getInstance(getContext());

            SignRequest sr = new SignRequest();
            sr.firstPart = pin;
            sr.secondPart = challengeResponse.getRandK();
            sr.data = challengeResponse.getTransactionChallenge();

            ExtendedDeviceInfo signResponse = sca.signData(sr);

            JSONObject signature = new JSONObject();
            signature.put("jti", challengeResponse.getJti());
            signature.put("signature", signResponse.model);
            signature.put("userpin", pin);
            signature.put("authzTool", factor1);

            Map queryData = new HashMap();
            queryData.put("signature", signature.toString());
            // Concatenating with "" turns the device id into text; a null id becomes the string
            // "null".
            queryData.put("appRegisterID", ScaLibrary.getInstance(getActivity().getApplicationContext()).loadUserData().deviceId+"");
            String requestBody = AppUtils.requestWithParams(getActivity().getApplicationContext(), "login", queryData);

            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), requestBody);

            RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(getActivity().getApplicationContext());
            // Stores the challenge's cluster id on the ServerConfig singleton before the authorize
            // call is built.
            ServerConfig.getInstance().setClusterId(clusterId);

            retrofitFactory.createService("https://id.example", IActionsLogin.class, GsonConverterFactory.create(), false).nativeAz(body).enqueue(new LoginPosteIdCodeFragment.NativeAzCallback());
        } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog(-1, ErrorType.UNKNOWN);
        }
    }

    /**
     * Handles the authorize reply. A "v4_success" with a non-empty token stores the session and
     * completes the login. A "v4_error" is dispatched on its reason code, and any other status or
     * empty body is a generic error. The spinner is hidden at the end of onResponse on every path.
     */
    public class NativeAzCallback implements Callback<NativeAzV4Res> {

        @Override
        public void onResponse(Call<NativeAzV4Res> call, final Response<NativeAzV4Res> response) {
            try {
                SharedPreferences sharedPreferences = null;

                if (response != null && response.body() != null) {
                    if ("v4_success".equals(response.body().getStatus())) {

                        AppUtils.sendTrackingEvent(getString(2131755023), getString(2131755025), getString(2131755284));

                        //UPDATE APP DATA
                        String accessToken = response.body().getAccessToken();
                        // A null or empty token is treated as a failure even when the status says
                        // success.
                        if (accessToken != null && !"".equals(accessToken)) {
                            try {

                                // The token, its expiry and the local creation time in
                                // milliseconds are kept in AppState.trackingData.
                                AccessModel accessModel = new AccessModel();
                                accessModel.accessToken = accessToken;

                                response.body().getTokenType();
                                accessModel.expiresIn = response.body().getExpiresIn();
                                accessModel.creationTime = System.currentTimeMillis();
                                AppState.getInstance().trackingData = accessModel;

                                //PROFILE DATA
                                String profileJWT = response.body().getProfileJwt();

                                sharedPreferences = getContext().getSharedPreferences("obscured_profile_data_preferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("PROFILE_DATA_KEY", profileJWT);
                                // commit writes synchronously, so the read of PROFILE_DATA_KEY a
                                // few lines below sees this JWT.
                                editor.commit();

                                String messageJwt = AppUtils.getLastLoginText(getContext());
                                SessionData.getInstance().messageJwt = messageJwt;

                                AppUtils.saveLastLoginTime(getContext());
                                SessionData.getInstance().inboxModel = null;

                                // A menu build failure is swallowed, so the login still completes.
                                try {
                                    AppState.getInstance().navMenuBuilder.buildMenu(AppUtils.convertAppsToItems(getActivity(), AppState.getInstance().apps));
                                } catch (Exception e) {
                                    String errorLabel = "" + e.getLocalizedMessage();
                                }

                                // Takes the JWT payload, the second of the dot-separated parts
                                // (for "h.p.s" that is "p"), and decodes it as URL-safe Base64. It
                                // then reads claims.parentcontrol from that JSON. On any parse
                                // error parentControl keeps its previous value and login
                                // continues.
                                try {
                                    String profile_frontend_data = app.util.AppUtils.getProfilePref(getContext(), "PROFILE_DATA_KEY");
                                    String[] profileData = profile_frontend_data.split("\\.");
                                    String payload = profileData[1];
                                    String data = new String(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP));
                                    JSONObject profileInfo = new JSONObject(data);
                                    final JSONObject claims = profileInfo.getJSONObject("claims");
                                    boolean parentControlFlag = JsonUtils.isServiceEnabled(claims, "parentcontrol");
                                    SessionData.getInstance().parentControl = parentControlFlag;

                                } catch (Exception e1) {
                                    String errorLabel = "" + e1.getLocalizedMessage();
                                }

                                // Reached even if the menu or claim step failed above, because
                                // both have their own catch.
                                notifyListener();
                            } catch (Exception e) {
                                String errorLabel = "" + e.getLocalizedMessage();
                                showErrorDialog(-1, ErrorType.UNKNOWN);
                            }
                        } else {
                            showErrorDialog(-1, ErrorType.UNKNOWN);
                        }
                    } else if ("v4_error".equals(response.body().getStatus())) {
                        String errorCode = response.body().getReason();
                        // These two reasons call the host activity directly and show no dialog.
                        // When the fragment is detached, the null cast target throws, and the
                        // outer catch logs it and falls to the generic error.
                        if ("USER_DISABLED".equals(errorCode)) {
                            LoginPosteIdCodeFragment.FragmentListener fragmentListener = (LoginPosteIdCodeFragment.FragmentListener) getActivity();
                            fragmentListener.onCancel();
                        } else if ("CHANGE_PASSWORD_REQUIRED".equals(errorCode)) {
                            LoginPosteIdCodeFragment.FragmentListener fragmentListener = (LoginPosteIdCodeFragment.FragmentListener) getActivity();
                            fragmentListener.onPasswordChangeRequired();
                        } else if ("PIN-ERR-3".equals(errorCode)) {
                            // The HTTP status code is passed along, but showErrorDialog's branches
                            // only look at the type.
                            showErrorDialog(response.code(), ErrorType.POSTEID_CODE_WRONG);
                            AppUtils.sendTrackingEvent(getString(2131755133), getString(2131755138), getString(2131755284));
                        } else if ("CERT-ERR-2".equals(errorCode)) {
                            showErrorDialog(response.code(), ErrorType.POSTEID_SH3_LOCKED);
                        } else if ("USER-ERR-2".equals(errorCode)) {
                            showErrorDialog(response.code(), ErrorType.SH3_USER_CERT_NOT_FOUND);
                        } else {
                            showErrorDialog(response.code(), ErrorType.UNKNOWN);
                        }
                    } else {
                        showErrorDialog(-1, ErrorType.UNKNOWN);
                    }
                } else {
                    showErrorDialog(-1, ErrorType.UNKNOWN);
                }
            } catch (Exception e) {
                AppLog.logException(e, AppLog.makeTag(""));
                showErrorDialog(-1, ErrorType.UNKNOWN);
            }

            // Runs after every branch, including caught exceptions. The null check covers a reply
            // that arrives after the fragment was detached.
            CommonBaseAct activity = (BaseAct) getActivity();
            if (activity != null) {
                activity.showProgress(false);
            }
        }

        @Override
        public void onFailure(Call<NativeAzV4Res> call, Throwable t) {
            try {
                // On a transport failure the spinner is hidden and the generic dialog shown. The
                // outer catch only logs if the fragment is already detached.
                String errorLabel = "" + t.getLocalizedMessage();
                ((BaseAct) getActivity()).showProgress(false);
                showErrorDialog(-1, ErrorType.UNKNOWN);
            } catch (Exception e1) {
                AppLog.logException(e1, AppLog.makeTag(""));
            }
        }
    }

    /**
     * On success the spinner stays up because signChallenge continues the flow. Any non-success
     * status or empty body shows the generic dialog.
     */
    public class ChallengeCallback implements Callback<ChallengeV4Res> {

        public boolean doubleAuth;

        public ChallengeCallback(boolean doubleAuth) {
            this.doubleAuth = doubleAuth;
        }

        @Override
        public void onResponse(Call<ChallengeV4Res> call, Response<ChallengeV4Res> response) {
            try {
                if (response != null && response.body() != null) {
                    if ("v4_success".equals(response.body().getStatus())) {
                        signChallenge(response.body(), doubleAuth);
                    } else {
                        showErrorDialog(-1, ErrorType.UNKNOWN);
                    }
                } else {
                    showErrorDialog(-1, ErrorType.UNKNOWN);
                }
            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog(-1, ErrorType.UNKNOWN);
            }
        }

        @Override
        public void onFailure(Call<ChallengeV4Res> call, Throwable t) {
            // A call canceled by onPause only hides the spinner; no dialog is shown to a user who
            // left the screen.
            if (call != null && call.isCanceled()) {
                if (getActivity() != null) {
                    ((BaseAct) getActivity()).showProgress(false);
                }
                return;
            }
            showErrorDialog(-1, ErrorType.UNKNOWN);
        }
    }

    /**
     * The single error sink for both callbacks and signChallenge. The fingerprint subclass
     * overrides it and then delegates here.
     */
    public void showErrorDialog(int errorCode, ErrorType errorType) {
        // Every error ends the request, so the spinner shown by requestChallenge goes away.
        if (getActivity() != null) {
            ((BaseAct) getActivity()).showProgress(false);
        }
        // A wrong code in sh3Mobile mode gets a single-button dialog. Otherwise it gets cancel and
        // confirm buttons, and the tracking label differs between the two cases.
        if (errorType == ErrorType.POSTEID_CODE_WRONG) {
            if (SessionData.getInstance().sh3Mobile) {
                if (getActivity() != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(2131756034).setPositiveButton(2131755344,
                            new LoginCodeNeutralListener(this));
                    builder.setTitle(2131756058);

                    final Dialog wrongPinDialog = builder.create();

                    AppUtils.sendTrackingEvent(getString(2131755134), getString(2131755135), getString(2131755284));

                    // Skips showing the dialog on a finishing activity, where adding a window can
                    // throw BadTokenException.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        wrongPinDialog.show();
                    }
                }
            } else {
                if (getActivity() != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(2131755797).setNegativeButton(2131755344,
                            new LoginCodeCancelListener(this)).setPositiveButton(2131755278,
                            new LoginCodeConfirmListener(this));
                    builder.setTitle(2131756058);

                    final Dialog wrongPinDialog = builder.create();

                    AppUtils.sendTrackingEvent(getString(2131755134), getString(2131755135), getString(2131755291));

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        wrongPinDialog.show();
                    }
                }
            }
        } else if (errorType == ErrorType.POSTEID_SH3_LOCKED) {
            // A locked state shows no dialog; the host handles it through onSh3Locked.
            LoginPosteIdCodeFragment.FragmentListener listener = LoginPosteIdCodeFragment.this.listener;
            if (listener != null) {
                listener.onSh3Locked();
            }
        } else if (errorType == ErrorType.SH3_USER_CERT_NOT_FOUND) {
            try {
                // Marks enrollment as not completed and leaves sh3Mobile mode. On API 25 and
                // above, where ShortcutManager exists, it also drops the dynamic shortcuts.
                SharedPreferences prefs = getContext().getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("SH3_ENROLLMENT_COMPLETED", false).commit();
                SessionData.getInstance().sh3Mobile = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    try {
                        ((ShortcutManager) getContext().getSystemService(ShortcutManager.class)).removeAllDynamicShortcuts();
                    } catch (Exception s) {
                        String errorShortCutText = "" + s.getLocalizedMessage();
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e, AppLog.makeTag(""));
            }

            // Runs even if the preference step threw, so cookies are cleared and the host is sent
            // to login either way.
            SharedCookieJar.getInstance().clearCookies();

            if (listener != null) {
                listener.onLoginRequired();
            }
        } else {
            if (getActivity() != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(2131755699).setNeutralButton(2131755328,
                        new LoginCodeDismissListener(this));
                builder.setTitle(2131756058);

                final Dialog errorDialog = builder.create();

                if (getActivity() != null && !getActivity().isFinishing()) {
                    errorDialog.show();
                }
            }
        }
    }
}
