/*
 * Shows the authorization screen, with a six-character PIN field, a deny action and a card
 * describing the request, and drives the secure-holder login that follows. onCreateView decodes a
 * Base64 JSON payload from the arguments to fill the card, or starts authentication at once when a
 * PCODE_ENROLL value is given or no payload exists. startAuthentication runs a SecureHolder login
 * on a background AsyncTask, or starts migration when a JODSESSIONPI cookie is already stored. A
 * successful login is posted to the login backend, and the outcome reaches the host activity,
 * which must be a BaseAct, AuthorizationHost and ActivityProgressHost, through its callbacks.
 */
package sybevel.posteapp.appposteid.authorize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.gson.Gson;

import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;
import it.poste.app.toolsanduiaddons.filters.AlphanumericsInputFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.syroto.mobile.android.sca.secureholder.v3.types.StoreType;
import org.syroto.mobile.android.secureholder.SecureHolder;
import org.syroto.mobile.android.secureholder.options.LoginOptions;
import org.syroto.mobile.android.secureholder.request.LoginRequest;
import org.syroto.mobile.android.secureholder.response.LoginResult;

import sybevel.posteapp.appposteid.ActivityProgressHost;
import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.migration.MigrationController;
import sybevel.posteapp.appposteid.models.transactionhistory.Payload;
import sybevel.posteapp.appposteid.restclient.ApiCallback;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;
import sybevel.posteapp.appposteid.restclient.RetrofitFactory;
import sybevel.posteapp.appposteid.restclient.ServerConfig;
import sybevel.posteapp.appposteid.restclient.SessionManager;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;
import sybevel.posteapp.appposteid.utils.AppState;
import sybevel.posteapp.appposteid.utils.DateFormatter;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthorizeFragment extends Fragment {

    String logTag = AuthorizeFragment.class.getName();

    protected View rootView;
    protected PinEntryEditText pinEntry;
    /**
     * PIN used for login, set from the PCODE_ENROLL argument or from the six typed characters and
     * read by startAuthentication. It is null or empty when authentication starts without either.
     */
    protected String pcodeEnroll;
    protected TextWatcher pinTextWatcher;
    Animation slideInAnimation;

    /**
     * Filled by ButterKnife in onCreateView and cleared by unbind in onDestroyView, so these views
     * are valid only between those calls.
     */
    @BindView(R.id.autDenyTV) TextView autDenyTV;
    @BindView(R.id.authCardContentTV) TextView authCardContentTV;
    @BindView(R.id.authCardLogoSpidIV) ImageView authCardLogoSpidIV;
    @BindView(R.id.authCardDateTV) TextView authCardDateTV;
    @BindView(R.id.authCardTimeTV) TextView authCardTimeTV;

    protected Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((BaseAct) getActivity()).toolbar.setTitleText(R.string.title_auth);
        ((BaseAct) getActivity()).toolbar.hideBackButton();

        ((BaseAct) getActivity()).toolbar.hideCloseButton();
        ((BaseAct) getActivity()).toolbar.setVisibility(View.VISIBLE);

        slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_slide_in_up);

        rootView = inflater.inflate(R.layout.fragment_auth, container, false);

        unbinder = ButterKnife.bind(this, rootView);


        // Looked up directly rather than bound, so unbind does not clear this field.
        pinEntry = (PinEntryEditText) rootView.findViewById(R.id.autPosteIDET);

        /** SE CLICCA NEGA -> notifico il rifiuto all'activity e chiudo la tastiera */
        autDenyTV.setOnClickListener(denyLis -> {
            ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onAuthorizationDenied();
            // The host is notified before the keyboard is hidden, and both steps need
            // getActivity(), so the fragment must still be attached when the click arrives.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(BaseAct.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
        });

        pinTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) { }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Acts only when the text is exactly six characters long, for example on the sixth
                // keystroke. The later reset to "" fires this method again with length 0, which is
                // ignored.
                if (s != null && s.length() == 6) {
                    pcodeEnroll = s.toString();
                    try {
                        // The PIN is handed to the host through onPinInserted with false as the
                        // second argument. This method does not call startAuthentication itself.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(BaseAct.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
                        ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onPinInserted(pcodeEnroll, false);

                        // pulisci edit text
                        Handler handler = new Handler();
                        // The Handler belongs to the UI thread that delivers text changes, so the
                        // field is emptied there 400 ms after the PIN was passed on.
                        Runnable r = () -> pinEntry.setText("");
                        handler.postDelayed(r, 400);

                    } catch (Exception exc) {
                        ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onPinInserted("-1", null);
                    }
                }
            }
        };

        pinEntry.addTextChangedListener(pinTextWatcher);

        // Filtro solo lettere e numeri
        ArrayList<InputFilter> listFilters = new ArrayList(Arrays.asList(pinEntry.getFilters()));
        // Index 0 places the alphanumeric filter ahead of any existing filters. Android applies
        // input filters in array order, so characters are screened by it first.
        listFilters.add(0, new AlphanumericsInputFilter());
        InputFilter[] newFilter = listFilters.toArray(new InputFilter[listFilters.size()]);

        pinEntry.setFilters(newFilter);

        // getString returns null when PAYLOAD_KEY is absent, so the checks below test for both
        // null and empty.
        String payload = "";
        if (getArguments() != null) {
            payload = getArguments().getString("PAYLOAD_KEY");
            pcodeEnroll = getArguments().getString("PCODE_ENROLL");
        }

        /** se ho pcodeEnroll non verifico il payload e procedo */
        if (pcodeEnroll != null && !"".equals(pcodeEnroll)) {
            startAuthentication();

        } else if(payload != null && !"".equals(payload)){

            if(!"".equals(payload)) {

                // The payload is Base64 text of a JSON document, decoded with the platform default
                // charset. Malformed Base64 makes Base64.decode throw IllegalArgumentException.
                byte[] decodedBytes = Base64.decode(payload, Base64.DEFAULT);
                payload = new String(decodedBytes);

                Gson gson = new Gson();
                Payload payloadObj = gson.fromJson(payload, Payload.class);

                // The service name is the fallback when the description is null or empty. If both
                // are null, the card keeps its layout text.
                String contentDescr = payloadObj.getDescription();
                if (contentDescr == null || "".equals(contentDescr))
                    contentDescr = payloadObj.getService();

                if (contentDescr != null)
                    authCardContentTV.setText(contentDescr);

                long time = payloadObj.getTime();
                String authDateTxt = DateFormatter.format(time, "dd MMM yy");
                String authTimeTxt = DateFormatter.format(time, "HH:mm");
                authCardDateTV.setText(authDateTxt);
                authCardTimeTV.setText(authTimeTxt);

                // setta icona / logo tipo accesso (pid -> pid / spid -> spid liv 2 o spid liv 3)
                String accessType = payloadObj.getAccessType();
                // A null or empty access type leaves the logo and its content description as the
                // layout defines them.
                if (accessType != null && !"".equals(accessType)) {

                    if (accessType.equals("spid")) {
                        authCardLogoSpidIV.setContentDescription(getString(R.string.contentdescription_logo_spid));

                        // Only level "4" selects the spid3 image; a null level or any other value,
                        // such as "3", selects spid2.
                        if ((payloadObj.getLevel() != null && "4".equals(payloadObj.getLevel())))
                            authCardLogoSpidIV.setImageResource(R.drawable.spid3);
                        else
                            authCardLogoSpidIV.setImageResource(R.drawable.spid2);

                    } else {
                        // Any non-empty access type other than the exact lowercase "spid" gets the
                        // pid logo.
                        authCardLogoSpidIV.setImageResource(R.drawable.pid_logo);
                        authCardLogoSpidIV.setContentDescription(getString(R.string.contentdescription_logo_pid));
                    }
                }
            }

        } else {
            startAuthentication();
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reports the AUT01 state twice, once plain and once tagged with the access group.
        AnalyticsTracker.trackState(getString(R.string.AUT01), getString(R.string.AUT01v));
        AnalyticsTracker.trackStateWithGroup(getString(R.string.AUT01), getString(R.string.AUT01v), getString(R.string.adobe_group_accesso));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    /**
     * Shows progress before the login task starts, and every outcome of SecureHolderLoginTask
     * hides it again. When neither enrolment flag is set, no login request is made.
     */
    protected void startAuthentication() {
        // If a JODSESSIONPI cookie is already stored, login is skipped and MigrationController is
        // started instead.
        if (SessionManager.getInstance().getCookie("JODSESSIONPI") == null) {
            ((BaseAct) getActivity()).showProgress(true);


            // If both flags are set, the quateren login wins over sh2.
            if (AppState.getInstance().quaterenEnrolled) {

                // recupera il nome del certificato
                LoginOptions options = AnalyticsTracker.getLoginOptions(getActivity());

                SharedPreferences preferences = getActivity().getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
                // This is the same preference file and key that AbortTransactionHelper reads.
                String certCommonName = preferences.getString("CERT_USER_SH_KEY", "");


                LoginRequest sh3LoginRequest = new LoginRequest();
                sh3LoginRequest.setUrl(ServerConfig.getInstance().getSecureHolderBaseUrl() + "jod-secure-holder");
                // The random int may be negative, so an ID can look like "main--1843".
                sh3LoginRequest.setRequestId("main-" + new Random().nextInt());
                sh3LoginRequest.setCertKey(certCommonName);
                sh3LoginRequest.setOperation("quaterenLogin");
                sh3LoginRequest.setPin(pcodeEnroll);
                // The quateren request carries LoginOptions, while the sh2 request below sets
                // StoreType.POSTEID instead. Both send pcodeEnroll as the PIN.
                sh3LoginRequest.setOptions(options);
                // A new task is created for each attempt because an AsyncTask instance can execute
                // only once. The login itself runs in doInBackground, off the UI thread.
                new SecureHolderLoginTask().execute(sh3LoginRequest);

            } else if (AppState.getInstance().sh2Enrolled) {

                SharedPreferences preferences = ((BaseAct) getActivity()).getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
                String certCommonName = preferences.getString("CERT_USER_SH_KEY", "");

                LoginRequest sh2LoginRequest = new LoginRequest();
                sh2LoginRequest.setUrl(ServerConfig.getInstance().getSecureHolderBaseUrl() + "jod-secure-holder");
                sh2LoginRequest.setRequestId("main-" + new Random().nextInt());
                sh2LoginRequest.setCertKey(certCommonName);
                sh2LoginRequest.setOperation("sh2Login");
                sh2LoginRequest.setPin(pcodeEnroll);
                sh2LoginRequest.setStoreType(StoreType.POSTEID);
                new SecureHolderLoginTask().execute(sh2LoginRequest);

            }

        } else {

            MigrationController migrationController = new MigrationController(getActivity());
            migrationController.start();
        }
    }


    /**
     * Inner, non-static class, so it can reach the fragment's getActivity(). onPostExecute runs on
     * the UI thread and routes every outcome to the host.
     */
    protected final class SecureHolderLoginTask extends AsyncTask<LoginRequest, Integer, LoginResult> {
        /**
         * Only the first request is used. Any exception from SecureHolder becomes a null result,
         * which onPostExecute treats as failure.
         */
        private LoginResult executeSecureHolderLogin(LoginRequest... loginRequest) {
            SecureHolder shInstance;
            LoginResult esito;
            try {
                shInstance = SecureHolder.getInstance(getActivity());
                esito = shInstance.login(loginRequest[0]);
            } catch (Exception ex) {
                esito = null;
            }

            return esito;
        }

        @Override
        protected LoginResult doInBackground(final LoginRequest... params) {
            return executeSecureHolderLogin(params);
        }

        @Override
        protected void onPostExecute(LoginResult esito) {
            super.onPostExecute(esito);
            // gestire esito e fare post verso backend
            if (esito != null) {
                // Only result code "0" continues to the backend. Any other code, like a null
                // result, hides progress and reports failure.
                if ("0".equals(esito.getResultCode())) {

                    String sessionToken = esito.getToken();
                    // retrofit per fare POST verso backend

                    Map<String, String> parameters = new HashMap<>();
                    // Sends one less than the stored auth level, for example authLevel 3 is sent
                    // as "2".
                    parameters.put("authLevel", "" + (BaseLoginFragment.LoginSession.authLevel - 1));
                    final String analyticsKey = AnalyticsTracker.buildAnalyticsKey(AuthorizeFragment.this.getContext(), "login", parameters);

                    RetrofitFactory.init(AuthorizeFragment.this.getActivity());

                    IActionsLogin apiService = RetrofitFactory.createService(
                            ServerConfig.getInstance().getLoginBaseUrl(),
                            IActionsLogin.class,
                            GsonConverterFactory.create(),
                            true);

                    final Call<Void> loginCall = apiService.doLoginPost(analyticsKey, sessionToken);

                    // ApiCallback takes the activity as an ActivityProgressHost, so the host must
                    // implement that interface or this cast throws ClassCastException.
                    loginCall.enqueue(new ApiCallback<Void>((ActivityProgressHost)AuthorizeFragment.this.getActivity()) {

                        @Override
                        public void onApiResponse(Response<Void> response) {
                            ((BaseAct)AuthorizeFragment.this.getActivity()).showProgress(false);
                            // Only exactly 200 counts as success; other 2xx codes such as 204
                            // fail.
                            if (response.code() == 200) {

                                String xPidString = response.headers().get("X-PID");
                                if (xPidString != null) {
                                    try {
                                        // The encoded PID is put into AppState before the raw one
                                        // is stored, so if storePid throws, encodedPid is already
                                        // set even though failure is reported.
                                        String xpANonced = AnalyticsTracker.encodePid(AuthorizeFragment.this.getActivity(), xPidString);

                                        AppState.getInstance().encodedPid = xpANonced;

                                        AnalyticsTracker.storePid(AuthorizeFragment.this.getActivity(), xPidString);
                                        ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onAuthorizationSuccess();
                                    } catch (Exception ex) {
                                        // the login is not completed if the PID cannot be processed
                                        ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onAuthorizationFailed();
                                    }
                                } else {
                                    ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onAuthorizationFailed();
                                }
                            } else {
                                ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onAuthorizationFailed();
                            }
                        }

                        // Transport errors end the same way as a rejected response: progress is
                        // hidden and failure is reported.
                        @Override
                        public void onApiFailure(Throwable ex) {
                            ((BaseAct)AuthorizeFragment.this.getActivity()).showProgress(false);
                            ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onAuthorizationFailed();
                        }

                    });
                } else {
                    ((BaseAct)AuthorizeFragment.this.getActivity()).showProgress(false);
                    ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onAuthorizationFailed();
                }
            } else {
                ((BaseAct)AuthorizeFragment.this.getActivity()).showProgress(false);
                ((AuthorizationHost)AuthorizeFragment.this.getActivity()).onAuthorizationFailed();
            }

        }

    }

}
