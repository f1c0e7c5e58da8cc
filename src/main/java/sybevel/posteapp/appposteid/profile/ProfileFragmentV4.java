/*
 * Shows the signed-in user's profile in three collapsible sections: personal data, contacts and
 * identity document. On each resume, onResume shows progress and fetches the profile over the
 * network with a bearer token taken from AppState. A successful response stores its "profile"
 * string under PROFILE_DATA_KEY, and populateProfile then loads that key through
 * AppUtils.getProfilePref. populateProfile decodes the token's middle segment and fills the views
 * from its "claims" object. If the request or the parsing fails, fillProfileFromToken blanks the
 * views and fills only the username and the names it can recover. Both paths end in
 * setupExpandableSections. The call field is shared with onPause, which cancels a request that is
 * still running.
 */
package sybevel.posteapp.appposteid.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import app.util.AppUtils;

import common.util.text.log.AppLog;

import app.profile.JsonUtils;
import app.profile.ScrollToViewRunnable;
import app.network.AuthCallback;
import app.network.HttpClientOptions;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AccessibilityUtils;
import app.support.AppState;

import it.poste.app.toolsanduiaddons.customviews.PosteTextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

import retrofit2.Call;
import retrofit2.Response;

public class ProfileFragmentV4 extends Fragment {

    //STATE DATA
    public Unbinder unbinder;

    /**
     * Holds the most recent profile request so that onPause can cancel it; it stays null until the
     * first onResume runs.
     */
    public Call call;

    /**
     * These views are used without null checks by the fill, populate and section methods, so those
     * methods may run only while the fragment's view exists.
     */
    public PosteTextView profCodFiscalePET;
    public PosteTextView profCodiceIdentificativoPET;
    public PosteTextView profCognomePET;
    public ImageView profContattiArrow;
    public LinearLayout profContattiContentLL;
    public LinearLayout profContattiLL;
    public PosteTextView profCredAttiveLiv1PET;
    public PosteTextView profCredAttiveLiv2PET;
    public PosteTextView profCredAttiveLiv3PET;
    public PosteTextView profCredAttiveSecLiv2PET;
    public PosteTextView profDataEmissionePET;
    public PosteTextView profDataNascitaPET;
    public ImageView profDocumentoArrow;
    public LinearLayout profDocumentoContentLL;
    public PosteTextView profDocumentoITuoiDatiPET;
    public LinearLayout profDocumentoLL;
    public PosteTextView profDomicilioPET;
    public PosteTextView profEmailCOntattoPET;
    public PosteTextView profEmessoDaPET;
    public ImageView profITuoiDatiArrow;
    public LinearLayout profITuoiDatiContentLL;
    public LinearLayout profITuoiDatiLL;
    public PosteTextView profLuogoEmissionePET;
    public PosteTextView profLuogoNascitaPET;
    public ScrollView profMainScrollViewSV;
    public PosteTextView profNazioneNascitaPET;
    public PosteTextView profNomePET;
    public PosteTextView profNomeUtente;
    public PosteTextView profNumeroCertificatoPET;
    public PosteTextView profNumeroDocPET;
    public PosteTextView profProvNascitaPET;
    public PosteTextView profScadenzaDocPET;
    public PosteTextView profSessoPET;
    public PosteTextView profTipoDocumentoPET;
    public View provEndOfContattiV;
    public View provEndOfDataV;
    public View provEndOfDocDataV;

    public String className = ProfileFragmentV4.class.getName();

    /**
     * Posting defers the scroll to a later turn of the UI thread's queue instead of running it
     * inside the click handler, after the visibility change that was just made.
     */
    public static void scrollToView(ProfileFragmentV4 to, View view) {
        to.profMainScrollViewSV.post(new ScrollToViewRunnable(to, view));
    }

    /**
     * Fallback used when the claims cannot be parsed or the request fails. Every field is set to a
     * single space, the username is read from "user_prefs" with " " as the default, and name and
     * family name are taken from the top level of the decoded payload, not from "claims".
     */
    public final void fillProfileFromToken(){

        //TUOI DATI
        profCodiceIdentificativoPET.setText(" ");
        try {
            SharedPreferences preferences = getActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            String username = preferences.getString("username_posteid",  " ");

            profNomeUtente.setText(username);
            profNomePET.setText(" ");
            profCognomePET.setText(" ");

            String token = AppUtils.getProfilePref(getContext(), "PROFILE_DATA_KEY");
            // Takes the second dot-separated segment: for "aaa.bbb.ccc" it is "bbb". A token with
            // no dot throws ArrayIndexOutOfBoundsException, and a null token throws
            // NullPointerException; the catch below handles both.
            String encodedData = token.split("\\.")[1];
            // The JWT payload is base64url; bad input throws IllegalArgumentException, which the
            // catch handles.
            String decodedData = new String(Base64.decode(encodedData, Base64.URL_SAFE | Base64.NO_WRAP));
            JSONObject jo = new JSONObject(decodedData);

            profNomePET.setText(JsonUtils.getStringOrDefault(jo, "name", ""));
            profCognomePET.setText(JsonUtils.getStringOrDefault(jo, "familyName", ""));
        }
        catch (Exception e){
            // Only the username and name fields depend on this try; the blanking below runs
            // whether or not decoding succeeded.
            AppLog.error(e, AppLog.tag(""));
        }
        profCredAttiveLiv1PET.setText(" ");
        profCredAttiveLiv2PET.setText(" ");
        profCredAttiveSecLiv2PET.setText(" ");
        profSessoPET.setText(" ");
        profDataNascitaPET.setText(" ");
        profLuogoNascitaPET.setText(" ");
        profProvNascitaPET.setText(" ");
        profNazioneNascitaPET.setText(" ");
        profCodFiscalePET.setText(" ");

        //CONTATTI
        profEmailCOntattoPET.setText(" ");
        profNumeroCertificatoPET.setText(" ");
        profDomicilioPET.setText(" ");

        //DOCUMENTI DI IDENTITA
        profDocumentoITuoiDatiPET.setText(" ");
        profTipoDocumentoPET.setText(" ");
        profEmessoDaPET.setText(" ");
        profNumeroDocPET.setText(" ");
        profDataEmissionePET.setText(" ");
        profLuogoEmissionePET.setText(" ");
        profScadenzaDocPET.setText(" ");

        setupExpandableSections();
    }

    /**
     * Fills every section from the stored token's "claims". A failure in any step outside the
     * inner try blocks sends control to fillProfileFromToken, which then overwrites with blanks
     * any fields already set here.
     */
    public final void populateProfile(){

        JSONObject jsonClaims = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");

        try {

            // Progress is hidden before parsing starts, so it also disappears when parsing fails
            // and the fallback runs.
            if (getActivity() != null) ((BaseAct)getActivity()).showProgress(false);

            String token = AppUtils.getProfilePref(getContext(), "PROFILE_DATA_KEY");
            String encodedData = token.split("\\.")[1];
            String decodedData = new String(Base64.decode(encodedData, Base64.URL_SAFE | Base64.NO_WRAP));
            JSONObject jo = new JSONObject(decodedData);
            // "claims" is read as a string and parsed again as its own JSON object; if the key is
            // missing, the outer catch hands over to the fallback.
            jsonClaims = new JSONObject(jo.getString("claims"));

            //TUOI DATI
            profCodiceIdentificativoPET.setText(JsonUtils.getStringOrDefault(jsonClaims, "spidCode", ""));
            String alias = JsonUtils.getStringOrDefault(jsonClaims, "alias", "");
            profNomeUtente.setText(alias);

            // Each tools entry turns one credential-level row on or off. For example,
            // [{"key":"sms-otp","hold":true}] shows "Nome utente e password + SMS" on the Liv2
            // row. Rows whose key never appears keep their layout state. An entry without "key" or
            // "hold" ends the loop early, but only this try block, so the remaining fields are
            // still filled.
            try {
                JSONArray toolsAray = jsonClaims.getJSONArray("tools");
                for (int i = 0; i < toolsAray.length(); i++) {
                    JSONObject object = toolsAray.getJSONObject(i);
                    String key = object.getString("key");
                    boolean hold = object.getBoolean("hold");

                    switch (key) {
                        case "basic":
                            if (hold) {
                                profCredAttiveLiv1PET.setText("Nome utente e password");
                                profCredAttiveLiv1PET.setVisibility(View.VISIBLE);
                            } else {
                                profCredAttiveLiv1PET.setText(" ");
                                profCredAttiveLiv1PET.setVisibility(View.GONE);
                            }
                            break;
                        case "posteid":
                            if (hold) {
                                profCredAttiveSecLiv2PET.setText("Nome utente e password + App");
                                profCredAttiveSecLiv2PET.setVisibility(View.VISIBLE);
                            } else {
                                profCredAttiveSecLiv2PET.setText(" ");
                                profCredAttiveSecLiv2PET.setVisibility(View.GONE);
                            }
                            break;
                        case "sms-otp":
                            if (hold) {
                                profCredAttiveLiv2PET.setText("Nome utente e password + SMS");
                                profCredAttiveLiv2PET.setVisibility(View.VISIBLE);
                            } else {
                                profCredAttiveLiv2PET.setText(" ");
                                profCredAttiveLiv2PET.setVisibility(View.GONE);
                            }
                            break;
                        case "posteid-loa4":
                            if (hold) {
                                profCredAttiveLiv3PET.setText("Nome utente e password + App + PIN");
                                profCredAttiveLiv3PET.setVisibility(View.VISIBLE);
                            } else {
                                profCredAttiveLiv3PET.setText(" ");
                                profCredAttiveLiv3PET.setVisibility(View.GONE);
                            }
                            break;
                        // This key is matched on purpose so that it is ignored, like any key not
                        // listed here.
                        case "sms-otp-loa4":
                            //non usato
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                String verboseMsg = "" + e.getLocalizedMessage();
            }

            // Names, places of birth, issuer and place of issue go through getStringUpperCase,
            // while the other fields use getStringOrDefault with an empty default.
            profNomePET.setText(JsonUtils.getStringUpperCase(jsonClaims, "name", "", true));
            profCognomePET.setText(JsonUtils.getStringUpperCase(jsonClaims, "familyName", "", true));
            // "F" and "M" map to the Italian labels; any other value, including the empty default
            // for a missing claim, shows "-".
            String gender = JsonUtils.getStringOrDefault(jsonClaims, "gender", "");
            if (gender != null) {
                if ("F".equals(gender)) {
                    profSessoPET.setText("Femminile");
                } else if ("M".equals(gender)) {
                    profSessoPET.setText("Maschile");
                } else {
                    profSessoPET.setText("-");
                }
            }

            try {
                String dateOfBirth = JsonUtils.getStringOrDefault(jsonClaims, "dateOfBirth", "");
                profDataNascitaPET.setText(dateOfBirth);
            } catch (Exception e) {
                String verboseMsg = "" + e.getLocalizedMessage();
            }

            profLuogoNascitaPET.setText(JsonUtils.getStringUpperCase(jsonClaims, "placeOfBirth", "", true));
            profProvNascitaPET.setText(JsonUtils.getStringOrDefault(jsonClaims, "countyOfBirth", ""));
            profNazioneNascitaPET.setText(JsonUtils.getStringUpperCase(jsonClaims, "nationOfBirth", "", true));
            profCodFiscalePET.setText(JsonUtils.getStringOrDefault(jsonClaims, "fiscalNumber", ""));

            //CONTATTI
            String emailValue = JsonUtils.getStringOrDefault(jsonClaims, "email", "");
            profEmailCOntattoPET.setText(emailValue);
            String mobilePhone = JsonUtils.getStringOrDefault(jsonClaims, "mobilePhone", "");
            profNumeroCertificatoPET.setText(mobilePhone);
            String address = JsonUtils.getStringOrDefault(jsonClaims, "address", "");
            profDomicilioPET.setText(address);

            //DOCUMENTI DI IDENTITA
            try {
                // getJSONObject throws when "document" is missing, and the catch then leaves all
                // document views as they were. The type is written twice: once to the
                // personal-data summary row and once to the document section.
                JSONObject documentObjects = jsonClaims.getJSONObject("document");
                String docType = JsonUtils.getStringOrDefault(documentObjects, "type", "");
                profDocumentoITuoiDatiPET.setText(docType);
                profTipoDocumentoPET.setText(docType);
                profEmessoDaPET.setText(JsonUtils.getStringUpperCase(documentObjects, "issued", "", true));
                profNumeroDocPET.setText(JsonUtils.getStringOrDefault(documentObjects, "number", ""));
                profDataEmissionePET.setText(JsonUtils.getStringOrDefault(documentObjects, "dateOfIssued", ""));
                profLuogoEmissionePET.setText(JsonUtils.getStringUpperCase(documentObjects, "placeOfIssued", "", true));
                profScadenzaDocPET.setText(JsonUtils.getStringOrDefault(documentObjects, "dateOfExpire", ""));
            } catch (Exception e) {
                String verboseMsg = "" + e.getLocalizedMessage();
            }

            // Reached only when parsing succeeded; on the failure path, fillProfileFromToken calls
            // this itself.
            setupExpandableSections();

        } catch (Exception e) {
            // Catches any failure from token lookup, decoding or the "claims" parse and switches
            // to the fallback display.
            fillProfileFromToken();
        }
    }

    /**
     * Applies the same pattern to all three sections. When an accessibility service is on, the
     * arrow is hidden and the header click is removed, so the content can't be collapsed.
     * Otherwise the header toggles the content. Each section's content is set VISIBLE at the end,
     * so every call re-expands all three, for example after each refresh on resume.
     */
    public final void setupExpandableSections() {

        // I Tuoi Dati.
        final boolean accessibilityServicesActive = AccessibilityUtils.isAccessibilityEnabled(getActivity());
        if (accessibilityServicesActive) {
            profITuoiDatiArrow.setVisibility(View.GONE);
            profITuoiDatiLL.setOnClickListener(null);
        } else {
            profITuoiDatiArrow.setVisibility(View.VISIBLE);
            profITuoiDatiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230915));
            profITuoiDatiLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // INVISIBLE and GONE both expand the section and take focus. VISIBLE collapses
                    // it to GONE so it frees its space. Either way the arrow drawable is swapped
                    // and the header is scrolled into view.
                    switch (profITuoiDatiContentLL.getVisibility()) {

                        case View.INVISIBLE:
                            profITuoiDatiContentLL.setVisibility(View.VISIBLE);
                            profITuoiDatiContentLL.requestFocusFromTouch();
                            profITuoiDatiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230915));
                            scrollToView(ProfileFragmentV4.this, profITuoiDatiLL);
                            break;
                        case View.GONE:
                            profITuoiDatiContentLL.setVisibility(View.VISIBLE);
                            profITuoiDatiContentLL.requestFocusFromTouch();
                            profITuoiDatiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230915));
                            scrollToView(ProfileFragmentV4.this, profITuoiDatiLL);
                            break;
                        case View.VISIBLE:
                            profITuoiDatiContentLL.setVisibility(View.GONE);
                            profITuoiDatiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230921));
                            scrollToView(ProfileFragmentV4.this, profITuoiDatiLL);
                            break;
                    }
                }
            });
        }
        // Matches the expanded-state arrow set above, so a section and its arrow start out in the
        // same state.
        profITuoiDatiContentLL.setVisibility(View.VISIBLE);

        // Contatti.
        if (accessibilityServicesActive) {
            profContattiArrow.setVisibility(View.GONE);
            profContattiLL.setOnClickListener(null);
        } else {
            profContattiArrow.setVisibility(View.VISIBLE);
            profContattiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230915));
            profContattiLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (profContattiContentLL.getVisibility()) {

                        case View.INVISIBLE:
                            profContattiContentLL.setVisibility(View.VISIBLE);
                            profContattiContentLL.requestFocusFromTouch();
                            profContattiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230915));
                            scrollToView(ProfileFragmentV4.this, profContattiLL);
                            break;
                        case View.GONE:
                            profContattiContentLL.setVisibility(View.VISIBLE);
                            profContattiContentLL.requestFocusFromTouch();
                            profContattiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230915));
                            scrollToView(ProfileFragmentV4.this, profContattiLL);
                            break;
                        case View.VISIBLE:
                            profContattiContentLL.setVisibility(View.GONE);
                            profContattiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230921));
                            scrollToView(ProfileFragmentV4.this, profContattiLL);
                            break;
                    }
                }
            });
        }
        profContattiContentLL.setVisibility(View.VISIBLE);

        // Documenti di Identità.
        if (accessibilityServicesActive) {
            profDocumentoArrow.setVisibility(View.GONE);
            profDocumentoLL.setOnClickListener(null);
        } else {
            profDocumentoArrow.setVisibility(View.VISIBLE);
            profDocumentoArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230915));
            profDocumentoLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (profDocumentoContentLL.getVisibility()) {

                        case View.INVISIBLE:
                            profDocumentoContentLL.setVisibility(View.VISIBLE);
                            profDocumentoContentLL.requestFocusFromTouch();
                            profDocumentoArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230915));
                            scrollToView(ProfileFragmentV4.this, profDocumentoLL);
                            break;
                        case View.GONE:
                            profDocumentoContentLL.setVisibility(View.VISIBLE);
                            profDocumentoContentLL.requestFocusFromTouch();
                            profDocumentoArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230915));
                            scrollToView(ProfileFragmentV4.this, profDocumentoLL);
                            break;
                        case View.VISIBLE:
                            profDocumentoContentLL.setVisibility(View.GONE);
                            profDocumentoArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131230921));
                            scrollToView(ProfileFragmentV4.this, profDocumentoLL);
                            break;
                    }
                }
            });
        }
        profDocumentoContentLL.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(2131492981, container, false);
        // The Unbinder is kept so that onDestroyView can release the bindings; the fragment may
        // outlive its view.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling here makes handleFailure return early, so no dialog or view update happens
        // for a fragment that is no longer in the foreground.
        if (call != null && !call.isCanceled()) call.cancel();
    }

    /**
     * The profile is fetched again on every resume, so coming back to the screen always refreshes
     * it and shows progress until a callback arrives.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {

            if (getActivity() != null) ((BaseAct)getActivity()).showProgress(true);

            final HashMap<String, Object> input = new HashMap<String, Object>();
            app.support.AppUtils.requestWithParams(getContext(), "login", input);

            // The stored access token gets a "Bearer " prefix and is passed to api.profile.
            String accessToken = "Bearer " + AppState.getInstance().trackingData.accessToken;
            RetrofitFactory factory = RetrofitFactory.getInstance(getContext());
            ServerConfig.getServerUrls();
            IActionsLogin api = factory.createService("https://login.portal.example", IActionsLogin.class, new HttpClientOptions(), true);
            // A host that is not an AuthCallback throws ClassCastException, which the outer catch
            // handles.
            Call<String> profileCall = api.profile(accessToken);
            // Stored before enqueue so that a pause right after this point can still cancel the
            // request.
            call = profileCall;
            profileCall.enqueue(new AuthCallback<String>((app.auth.AuthCallback) getActivity()) {
                @Override
                public void handleResponse(Call<String> call, Response<String> response) {
                    try {

                        // Callbacks can arrive after the fragment has been detached, so the
                        // activity is checked before progress is hidden.
                        if (ProfileFragmentV4.this.getActivity() != null) {
                            if (ProfileFragmentV4.this.getActivity() instanceof BaseAct) {
                                ((BaseAct) ProfileFragmentV4.this.getActivity()).showProgress(false);
                            }
                        }
                        String tag = ProfileFragmentV4.this.className;
                        String message = "PROFILE RESPONSE : " + response.body();

                        // The body must be a JSON object with a "profile" string. A null body, a
                        // body that is not JSON or a missing key throws, and the catch below sends
                        // it to handleFailure.
                        String jsonProfileContent = new JSONObject(response.body()).getString("profile");

                        SharedPreferences.Editor editor = ProfileFragmentV4.this.getContext().getSharedPreferences("obscured_profile_data_preferences", Context.MODE_PRIVATE).edit();
                        // populateProfile reads the profile back through AppUtils.getProfilePref
                        // under this same key, so it must be written before that call.
                        editor.putString("PROFILE_DATA_KEY", jsonProfileContent);
                        editor.commit();

                        ProfileFragmentV4.this.populateProfile();
                    }
                    catch (Exception e) {
                        // Routes parse and storage errors through the same fallback-and-dialog
                        // path as network failures.
                        handleFailure(call, e);
                    }
                }

                @Override
                public void handleFailure(Call<String> call, Throwable t) {

                    // A call cancelled in onPause is fetched again on the next resume.
                    if (call != null && call.isCanceled()) return;

                    try{

                        // The fallback fill and the error dialog run only when the host is a
                        // BaseAct; with no activity, or any other host, the failure is silently
                        // ignored.
                        if (ProfileFragmentV4.this.getActivity() != null) {
                            if (ProfileFragmentV4.this.getActivity() instanceof BaseAct) {
                                ((BaseAct) ProfileFragmentV4.this.getActivity()).showProgress(false);
                                String tag = ProfileFragmentV4.this.className;
                                String message = "PROFILE READ failed : " + t.getLocalizedMessage();
                                ProfileFragmentV4.this.fillProfileFromToken();
                                app.support.AppUtils.showGenericErrorDialog(ProfileFragmentV4.this.getActivity());
                            }
                        }

                    }
                    catch (Exception e){
                        String tag = ProfileFragmentV4.this.className;
                        AppLog.error(e, AppLog.tag(""));
                    }
                }
            });
        }
        catch (Throwable t) {
            String localMsg = t.getLocalizedMessage();
            ((BaseAct)getActivity()).showProgress(false);
            app.support.AppUtils.showGenericErrorDialog(getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent once each time the view is created, not on every resume.
        app.support.AppUtils.sendTrackingEvent(getString(2131755158), getString(2131755159), getString(2131755289));
    }

}
