/*
 * Fetches the signed-in user's identity profile from the server each time the fragment resumes and
 * fills the bound text views, masking parts of the alias, email, phone, document number and
 * document dates. onResume enqueues one request and keeps it in request, so onPause can cancel it.
 * The success callback walks nested JSON sections, each in its own try block so a malformed
 * section only skips itself. Any failure falls back to clearProfileFields, which shows
 * placeholders plus names read from shared preferences. Both paths end in
 * setupCollapsibleSections, which wires the three expandable cards.
 */
package sybevel.posteapp.appposteid.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.PosteTextView;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import sybevel.posteapp.appposteid.ActivityProgressHost;
import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.utils.AnalyticsTracker;
import sybevel.posteapp.appposteid.utils.SecurityChecks;
import sybevel.posteapp.appposteid.restclient.ApiCallback;
import sybevel.posteapp.appposteid.restclient.DefaultHeadersInterceptor;
import sybevel.posteapp.appposteid.restclient.IActionsPosteID;
import sybevel.posteapp.appposteid.restclient.RetrofitFactory;
import sybevel.posteapp.appposteid.restclient.ServerConfig;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Profile fragment that populates the user profile attributes
 */

public class ProfileFragment extends Fragment {

    private String tag = ProfileFragment.class.getName();

    /**
     * Holds the profile call most recently enqueued by onResume, so onPause can cancel it while it
     * is still pending; it stays null until the first resume.
     */
    Call request;

    /**
     * Returned by ButterKnife.bind in onCreateView and released in onDestroyView; the bound fields
     * below are only usable between those two calls.
     */
    protected Unbinder unbinder;

    // PosteTextView profile data fields
    @BindView(R.id.profNomeUtente) PosteTextView profNomeUtente;
    /**
     * Header card fields: the identifier code and four credential lines, one per authentication
     * level, each shown or hidden from a flag in the response.
     */
    @BindView(R.id.profCodiceIdentificativoPET) PosteTextView profCodiceIdentificativoPET;
    @BindView(R.id.profCredAttiveLiv1PET) PosteTextView profCredAttiveLiv1PET;
    @BindView(R.id.profCredAttiveLiv2PET) PosteTextView profCredAttiveLiv2PET;
    @BindView(R.id.profCredAttiveLiv3PET) PosteTextView profCredAttiveLiv3PET;
    @BindView(R.id.profCredAttiveSecLiv2PET) PosteTextView profCredAttiveSecLiv2PET;

    // PosteTextView profile iTuoiDati fields
    @BindView(R.id.profNomePET) PosteTextView profNomePET;
    /**
     * Personal data card fields; clearProfileFields can also fill name and surname from locally
     * stored data when the server data is unavailable.
     */
    @BindView(R.id.profCognomePET) PosteTextView profCognomePET;
    @BindView(R.id.profSessoPET) PosteTextView profSessoPET;
    @BindView(R.id.profDataNascitaPET) PosteTextView profDataNascitaPET;
    @BindView(R.id.profLuogoNascitaPET) PosteTextView profLuogoNascitaPET;
    @BindView(R.id.profProvNascitaPET) PosteTextView profProvNascitaPET;
    @BindView(R.id.profNazioneNascitaPET) PosteTextView profNazioneNascitaPET;
    @BindView(R.id.profCodFiscalePET) PosteTextView profCodFiscalePET;

    // Documento PosteTextView fields
    @BindView(R.id.profDocumentoITuoiDatiPET) PosteTextView profDocumentoITuoiDatiPET;
    /**
     * Identity document card fields; document number and dates are shown partly masked.
     */
    @BindView(R.id.profTipoDocumentoPET) PosteTextView profTipoDocumentoPET;
    @BindView(R.id.profNumeroDocPET) PosteTextView profNumeroDocPET;
    @BindView(R.id.profEmessoDaPET) PosteTextView profEmessoDaPET;
    @BindView(R.id.profDataEmissionePET) PosteTextView profDataEmissionePET;
    @BindView(R.id.profLuogoEmissionePET) PosteTextView profLuogoEmissionePET;
    @BindView(R.id.profScadenzaDocPET) PosteTextView profScadenzaDocPET;

    // PosteTextView profile Contatti fields
    @BindView(R.id.profEmailCOntattoPET) PosteTextView profEmailCOntattoPET;
    /**
     * Contacts card fields: masked email, masked phone number and the address assembled from
     * several JSON items.
     */
    @BindView(R.id.profNumeroCertificatoPET) PosteTextView profNumeroCertificatoPET;
    @BindView(R.id.profDomicilioPET) PosteTextView profDomicilioPET;
    /**
     * Scrolled by scrollToView so that a card header that was just toggled comes into view.
     */
    @BindView(R.id.profMainScrollViewSV) ScrollView profMainScrollViewSV;


    /**
     * Plus and minus indicators for the three cards; they are hidden when SecurityChecks reports a
     * restricted state.
     */
    @BindView(R.id.profITuoiDatiArrow) ImageView profITuoiDatiArrow;
    @BindView(R.id.profContattiArrow) ImageView profContattiArrow;
    @BindView(R.id.profDocumentoArrow) ImageView profDocumentoArrow;
    /**
     * Clickable card headers; each toggles the matching content layout below it.
     */
    @BindView(R.id.profITuoiDatiLL) LinearLayout profITuoiDatiLL;
    @BindView(R.id.profContattiLL) LinearLayout profContattiLL;
    @BindView(R.id.profDocumentoLL) LinearLayout profDocumentoLL;
    /**
     * Collapsible bodies of the three cards; setupCollapsibleSections sets every one of them back
     * to VISIBLE each time it runs.
     */
    @BindView(R.id.profITuoiDatiContentLL) LinearLayout profITuoiDatiContentLL;
    @BindView(R.id.profDocumentoContentLL) LinearLayout profDocumentoContentLL;
    @BindView(R.id.profContattiContentLL) LinearLayout profContattiContentLL;

    @BindView(R.id.provEndOfDataV) View provEndOfDataV;
    @BindView(R.id.provEndOfContattiV) View provEndOfContattiV;
    @BindView(R.id.provEndOfDocDataV) View provEndOfDocDataV;

    /**
     * The framework recreates fragments through this no-argument constructor, so any state must
     * come from arguments or the network, not from constructor parameters.
     */
    public ProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Binds every @BindView field to the inflated hierarchy; no bound field may be used before
        // this line.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Tracks the profile screen once per view creation, not on every resume, using the screen
        // and group names from string resources.
        super.onViewCreated(view, savedInstanceState);

        // Start adobe tracking
        AnalyticsTracker.trackScreen(getString(R.string.PRO01), getString(R.string.PRO01v));
        AnalyticsTracker.trackEvent(getString(R.string.PRO01), getString(R.string.PRO01v), getString(R.string.adobe_group_impostazioni));
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel the ongoing request, if we minimze the application or go to a different activity
        if(request != null && !request.isCanceled())
            request.cancel();
    }

    /**
     * By using this implementation of onResume() in a Fragment, and use it to
     * populate the profile fields, we will always have the most up-to-date values on those fields
     * as soon as we access again the Profile Fragment
     */
    @Override
    public void onResume() {
        // Runs on every return to the fragment, so each resume issues a fresh request and the
        // fields show current server values.
        super.onResume();
        ((BaseAct) getActivity()).showLoader(true);

        // The factory is initialised with the context before create builds the service proxy for
        // the configured base URL.
        RetrofitFactory.init(getContext());
        request = RetrofitFactory.create(ServerConfig.getInstance().getBaseUrl(),
                IActionsPosteID.class, new DefaultHeadersInterceptor(), false)
        .getPosteIDProfile(AnalyticsTracker.getSessionToken((Context) getActivity()));

        // The host activity is passed as an ActivityProgressHost; both onSuccess and onError hide
        // the loader that was shown before the request went out.
        request.enqueue(new ApiCallback<String>((ActivityProgressHost) getActivity()){
            @Override
            public void onSuccess(Response<String> response) {

                ((BaseAct) getActivity()).showLoader(false);

                try {

                    // A body that is not a JSON object throws here and reaches the outer catch,
                    // which routes to onError and so also clears the session.
                    JSONObject jsonResponse = new JSONObject(response.body().toString());
                    // The server sends timestamps such as 1980-05-17T00:00:00.000; sdfProfile
                    // turns that into 17/05/1980. Both formats are created per response and are
                    // only used inside this callback.
                    SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                    SimpleDateFormat sdfProfile = new SimpleDateFormat("dd/MM/yyyy");


                    JSONObject userData;

                    // Failures in this block, such as a missing spid-userdata, data or items key,
                    // fall to clearProfileFields without calling onError, so the session is kept.
                    try {
                        // Every field below is looked up in this one item array, or in a sub-array
                        // taken from a named section of it.
                        userData =  jsonResponse.getJSONObject("spid-userdata");
                        JSONArray arrayItem = userData.getJSONObject("data").getJSONObject("items").getJSONArray("item");
                        String tmpValue;
                        // 1. API response object
                        profCodiceIdentificativoPET.setText(userData.getString("codice-spid"));

                        // 2. API response data
                        // Programatically obfuscate the username/alias
                        tmpValue = ProfileJsonHelper.getValue(arrayItem,"alias");
                        if(tmpValue != null && !"".equals(tmpValue)){

                            try {
                                int pos = tmpValue.indexOf("@");
                                if(pos != -1){

                                    String startTmp = tmpValue.substring(0, 1);
                                    String middleTmp = tmpValue.subSequence(1, pos-1).toString();
                                    String endTmp = tmpValue.substring(pos-1);

                                    // Replacing digits and then non-digits with a star turns every
                                    // character of the middle part into a star while keeping its
                                    // length.
                                    middleTmp = middleTmp.replaceAll("\\d","*").replaceAll("\\D","*");
                                    tmpValue = startTmp + middleTmp + endTmp;
                                }
                            }catch (Exception e){}

                        }
                        // Set even when the alias is empty or null, so the field reflects exactly
                        // what the response carried.
                        profNomeUtente.setText(tmpValue);

                        // Profile strumenti-autenticazione section obj
                        try {
                                // The credentials section is optional; if it is absent or shaped
                                // differently, the catch below leaves the four credential lines as
                                // they were.
                                JSONArray strumentiAutenticazione = ProfileJsonHelper.getSection(arrayItem,"strumenti-autenticazione")
                                        .getJSONObject("strumenti-autenticazione")
                                        .getJSONObject("items").getJSONArray("item");

                            // At Livello 1
                                if("true".equals(ProfileJsonHelper.getValue(strumentiAutenticazione,"basic"))){
                                // Each flag must be the exact string true; any other value, or a
                                // missing one, hides that line and blanks its text.
                                profCredAttiveLiv1PET.setText("Nome utente e password");
                                profCredAttiveLiv1PET.setVisibility(View.VISIBLE);
                            }else{
                                profCredAttiveLiv1PET.setText(" ");
                                profCredAttiveLiv1PET.setVisibility(View.GONE);
                            }

                            // At Livello 2
                            if("true".equals(ProfileJsonHelper.getValue(strumentiAutenticazione,"sms-otp"))){
                                profCredAttiveLiv2PET.setText("Nome utente e password + SMS");
                                profCredAttiveLiv2PET.setVisibility(View.VISIBLE);
                            }else{
                                profCredAttiveLiv2PET.setText(" ");
                                profCredAttiveLiv2PET.setVisibility(View.GONE);
                            }

                            // At secondary Livello 2 (for appId)
                            if("true".equals(ProfileJsonHelper.getValue(strumentiAutenticazione,"posteid"))){
                                profCredAttiveSecLiv2PET.setText("Nome utente e password + App");
                                profCredAttiveSecLiv2PET.setVisibility(View.VISIBLE);
                            }else{
                                profCredAttiveSecLiv2PET.setText(" ");
                                profCredAttiveSecLiv2PET.setVisibility(View.GONE);
                            }

                            // At Livello 3
                            if("true".equals(ProfileJsonHelper.getValue(strumentiAutenticazione,"posteid-loa4"))){
                                profCredAttiveLiv3PET.setText("Nome utente e password + App + PIN");
                                profCredAttiveLiv3PET.setVisibility(View.VISIBLE);
                            }else{
                                profCredAttiveLiv3PET.setText(" ");
                                profCredAttiveLiv3PET.setVisibility(View.GONE);
                            }

                        }catch(Exception e){
                            // the credentials section is skipped
                        }


                        // Profile personal data section obj
                        // 1. Nome
                        tmpValue = ProfileJsonHelper.getValue(arrayItem, "nome");
                        // Name and surname are upper-cased; when a value is null, the field keeps
                        // its earlier text.
                        if(tmpValue != null)
                            profNomePET.setText(tmpValue.toUpperCase());

                        // 2. Cognome
                        tmpValue = ProfileJsonHelper.getValue(arrayItem,"cognome");
                        if(tmpValue != null)
                            profCognomePET.setText(tmpValue.toUpperCase());

                        // 3. Sesso
                        tmpValue = ProfileJsonHelper.getValue(arrayItem,"sesso");
                        // Only F and M map to a label; any other non-null code shows a dash, and a
                        // null leaves the field unchanged.
                        if(tmpValue != null){
                            if("F".equals(tmpValue))
                                profSessoPET.setText("Femminile");
                            else if("M".equals(tmpValue))
                                profSessoPET.setText("Maschile");
                            else
                                profSessoPET.setText("-");
                        }

                        // 4. Data nascita
                        try{
                            // The raw server string is shown first, so if parsing below fails the
                            // unformatted value stays visible rather than an empty field.
                            tmpValue = ProfileJsonHelper.getValue(arrayItem,"data-nascita");

                            profDataNascitaPET.setText(tmpValue);


                            // parse throws on null or malformed input; the catch then keeps the
                            // raw value set just above.
                            java.util.Date tmpDate = sdfServer.parse(tmpValue);
                            tmpValue = sdfProfile.format(tmpDate);

                            profDataNascitaPET.setText(tmpValue);
                        }catch(Exception e){
                            // the raw value stays shown
                        }

                        // 5. Comune di nascita
                        profLuogoNascitaPET.setText(ProfileJsonHelper.getValue(arrayItem,"luogo-nascita"));
                        // 6. Prov di nascita
                        profProvNascitaPET.setText(ProfileJsonHelper.getValue(arrayItem,"provincia"));
                        // 7. Nazione di nascita
                        profNazioneNascitaPET.setText(ProfileJsonHelper.getValue(arrayItem,"nazione"));
                        // 8. Codice Fiscale
                        profCodFiscalePET.setText(ProfileJsonHelper.getValue(arrayItem,"codicefiscale"));






                        // Profile I tuoi dati Contatti section obj
                        // 1. Email di contatto
                        // Programatically obfuscate the email of contact
                        tmpValue = ProfileJsonHelper.getValue(arrayItem,"email");
                        // Uses the same masking as the alias: the first character and the one
                        // before the at sign stay visible.
                        if(tmpValue != null && !"".equals(tmpValue)) {
                            try {
                                int pos = tmpValue.indexOf("@");
                                if(pos != -1){

                                    String startTmp = tmpValue.substring(0, 1);
                                    String middleTmp = tmpValue.subSequence(1, pos-1).toString();
                                    String endTmp = tmpValue.substring(pos-1);

                                    middleTmp = middleTmp.replaceAll("\\d","*").replaceAll("\\D","*");
                                    tmpValue = startTmp + middleTmp + endTmp;
                                }
                            }catch (Exception e){}
                        }
                        profEmailCOntattoPET.setText(tmpValue);

                        // 2. Numero di cell.
                        // Programatically obfuscate the number
                        tmpValue = ProfileJsonHelper.getValue(arrayItem,"telefono");
                        // Every character except the last three is starred; for example 3331234567
                        // becomes *******567. An empty or null number shows two dashes instead.
                        if(tmpValue != null && !"".equals(tmpValue)) {

                            String startTmp = tmpValue.substring(0, tmpValue.length() - 3);
                            String endTmp = tmpValue.substring(tmpValue.length() - 3);

                            startTmp = startTmp.replaceAll("\\d", "*").replaceAll("\\D", "*");
                            profNumeroCertificatoPET.setText(startTmp + endTmp);
                        }else
                            profNumeroCertificatoPET.setText("--");

                        // 3. Domicilio fisico
                        try{
                            // The physical address is nested one level deeper, under an indirizzo
                            // object; a missing section leaves the address field as it was.
                            JSONArray domicilioFisico = ProfileJsonHelper.getSection(arrayItem,"domicilio-fisico")
                                    .getJSONObject("indirizzo")
                                    .getJSONObject("items")
                                    .getJSONArray("item");

                            // Builds one line in the order street type, street name, number,
                            // postal code, town and province in parentheses; for example Via Roma
                            // 1 00100 Roma (RM).
                            StringBuffer domicilioTmp = new StringBuffer();
                            // build the address from json items
                            domicilioTmp
                                    .append(ProfileJsonHelper.getValue(domicilioFisico,"dug"))
                                    .append(" ")
                                    .append(ProfileJsonHelper.getValue(domicilioFisico, "toponimo"))
                                    .append(" ")
                                    .append(ProfileJsonHelper.getValue(domicilioFisico, "civico"))
                                    .append(" ")
                                    .append(ProfileJsonHelper.getValue(domicilioFisico, "cap"))
                                    .append(" ")
                                    .append(ProfileJsonHelper.getValue(domicilioFisico, "comune"))
                                    .append(" (")
                                    .append(ProfileJsonHelper.getValue(domicilioFisico, "provincia"))
                                    .append(")");
                            profDomicilioPET.setText(domicilioTmp.toString());
                        }catch (Exception e){
                            // the address is skipped
                        }


                        // Profile I tuoi dati Documento section obj
                        // 1. Tipo documento
                        try{
                            // The document section is optional; if it cannot be read, every
                            // document field keeps its earlier text.
                            JSONArray documentoIdentita = ProfileJsonHelper.getSection(arrayItem,"documento-identita")
                                    .getJSONObject("documento-identita")
                                    .getJSONObject("items")
                                    .getJSONArray("item");

                            // The document type feeds both the card summary and the type row
                            // inside the card.
                            tmpValue = ProfileJsonHelper.getValue(documentoIdentita,"tipo-documento");

                            profDocumentoITuoiDatiPET.setText(tmpValue);
                            profTipoDocumentoPET.setText(tmpValue);

                            // 2. Ente emittente
                            tmpValue = ProfileJsonHelper.getValue(documentoIdentita,"ente-emettitore-descr");
                            profEmessoDaPET.setText(tmpValue);

                            // 3. Numero documento d'identita
                            // Programatically obfuscate the number by masking all but the first and last character
                            tmpValue = ProfileJsonHelper.getValue(documentoIdentita,"numero-documento");

                            // Keeps only the first and last character; for example AB1234567
                            // becomes A*******7.
                            if(tmpValue != null && !"".equals(tmpValue)) {
                                String startTmp = tmpValue.substring(1, tmpValue.length() - 1);
                                startTmp = startTmp.replaceAll("\\d", "*").replaceAll("\\D", "*");

                                profNumeroDocPET.setText(tmpValue.substring(0, 1) + startTmp + tmpValue.substring(tmpValue.length() - 1));
                            }

                            // 4. Data emissione
                            try{
                                tmpValue = ProfileJsonHelper.getValue(documentoIdentita,"data-emissione");

                                java.util.Date tmpDate = sdfServer.parse(tmpValue);
                                tmpValue = sdfProfile.format(tmpDate);

                                profDataEmissionePET.setText("**/**/**" + tmpValue.substring(tmpValue.length() - 2));
                            }catch(Exception e){
                                // the field is left unchanged
                            }

                            // 5. Comune di emissione
                            tmpValue = ProfileJsonHelper.getValue(documentoIdentita,"luogo-emissione");
                            profLuogoEmissionePET.setText(tmpValue);

                            // 6. Data scadenza
                            try{
                                // Expiry uses the same masking as the issue date, so it shows only
                                // the last two digits of the year.
                                tmpValue = ProfileJsonHelper.getValue(documentoIdentita,"data-scadenza");

                                java.util.Date tmpDate = sdfServer.parse(tmpValue);
                                tmpValue = sdfProfile.format(tmpDate);

                                profScadenzaDocPET.setText("**/**/**" + tmpValue.substring(tmpValue.length() - 2));
                            }catch(Exception e){
                                // the field is left unchanged
                            }

                        }catch (Exception e){
                            // the document section is skipped
                        }


                        // Runs only after every field has been filled, so the cards are expanded
                        // and wired once the data is in place.
                        setupCollapsibleSections();


                    }catch(Exception e){
                        // The inner catch covers structure problems in the parsed JSON and keeps
                        // the session, unlike onError.
                        clearProfileFields();
                    }

                } catch (Exception e) {
                    // Routes parse failures of the body through the same handler as transport
                    // failures.
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {

                ((BaseAct) getActivity()).showLoader(false);
                // Blanks the fields and falls back to locally stored names before clearSession is
                // called on the session kept by AnalyticsTracker.
                clearProfileFields();
                AnalyticsTracker.clearSession(getActivity());
            }
        });

    }

    @Override
    public void onDestroyView(){
        // The framework calls onPause, where the pending request is cancelled, before this method,
        // so the request is stopped before the views are unbound.
        super.onDestroyView();

        // After unbind the bound fields no longer point at views, so nothing may touch them past
        // this call.
        unbinder.unbind();
    }

    /**
     * Fallback view state used on any failure: every field is set to a single space so that rows
     * keep their height. The username comes from preferences, and the names may come from a stored
     * encoded value. The whole body sits in one try, so an exception stops the resets at that
     * point and skips the card setup.
     */
    private void clearProfileFields(){

        try{
            profCodiceIdentificativoPET.setText(" ");
            // Shows the locally saved username, or a space when none is saved.
            String uname = getActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("username_posteid", " ");
            profNomeUtente.setText(uname);

            profCredAttiveLiv1PET.setText(" ");

            profCredAttiveLiv2PET.setText(" ");

            profCredAttiveSecLiv2PET.setText(" ");

            profCredAttiveLiv3PET.setText(" ");

            profNomePET.setText(" ");

            profCognomePET.setText(" ");

            // The stored value is Base64 text; it is decoded only when present and non-empty.
            String stored = getActivity().getSharedPreferences("cert_preferences", Context.MODE_PRIVATE).getString("CERT_USER_SH_KEY", "");
            if(stored != null && !"".equals(stored)){
                // Decoding
                byte[] data = Base64.decode(stored, Base64.DEFAULT);
                // The decoded text is split on colons and the part after the first colon is split
                // on spaces; for example a:Mario Rossi gives Mario as name and Rossi as surname. A
                // single token fills only the name.
                String found = new String(data, Charset.forName("UTF-8"));
                String[] sp = found.split(":");
                if(sp != null && sp.length > 1){
                    String[] spUserData = sp[1].split(" ");
                    int length = spUserData != null ? spUserData.length : 0;
                    if(length > 0){
                        profNomePET.setText("" + spUserData[0]);
                        if(length > 1)
                            profCognomePET.setText("" + spUserData[1]);
                    }
                }
            }

            profSessoPET.setText(" ");

            profDataNascitaPET.setText(" ");

            profLuogoNascitaPET.setText(" ");

            profProvNascitaPET.setText(" ");

            profNazioneNascitaPET.setText(" ");

            profCodFiscalePET.setText(" ");

            profEmailCOntattoPET.setText(" ");

            profNumeroCertificatoPET.setText(" ");

            profDomicilioPET.setText(" ");

            profDocumentoITuoiDatiPET.setText(" ");

            profTipoDocumentoPET.setText(" ");

            profEmessoDaPET.setText(" ");

            profNumeroDocPET.setText(" ");

            profDataEmissionePET.setText(" ");

            profLuogoEmissionePET.setText(" ");

            profScadenzaDocPET.setText(" ");

            // Called so the cards are expanded and usable even when no profile data was loaded.
            setupCollapsibleSections();
        }catch(Exception e){
            // ignored
        }
    }

    /**
     * Setup the collapsible sections - I tuoi dati, Contatti and Documento sections
     */
    private void setupCollapsibleSections(){

        // Read once, and this one value drives all three cards.
        boolean restricted = SecurityChecks.isRestricted(getActivity());

        // 1. I tuoi datiLL section
        if(restricted){
            // remove the collapsing option for this card
            profITuoiDatiArrow.setVisibility(View.GONE);
            // ITuoiDatiLL LinearLayout does not have an OnClickListener
            profITuoiDatiLL.setOnClickListener(null);
        }
        // update the card base on the "collapsed status"
        else {
            // Cards start expanded, so the indicator starts as the minus icon.
            profITuoiDatiArrow.setVisibility(View.VISIBLE);
            profITuoiDatiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_meno_blu));
            profITuoiDatiLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking an expanded card collapses it to GONE and shows the plus icon; an
                    // INVISIBLE or GONE body is expanded, given focus and shown with the minus
                    // icon. Either way the view scrolls to the card header.
                    int status = profITuoiDatiContentLL.getVisibility();
                    switch (status) {
                        case View.VISIBLE:
                            profITuoiDatiContentLL.setVisibility(View.GONE);
                            profITuoiDatiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_piu_blu));
                            scrollToView(profITuoiDatiLL);
                            break;
                        case View.INVISIBLE:
                            profITuoiDatiContentLL.setVisibility(View.VISIBLE);
                            profITuoiDatiContentLL.requestFocusFromTouch();
                            profITuoiDatiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_meno_blu));
                            scrollToView(profITuoiDatiLL);
                            break;
                        case View.GONE:
                            profITuoiDatiContentLL.setVisibility(View.VISIBLE);
                            profITuoiDatiContentLL.requestFocusFromTouch();
                            profITuoiDatiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_meno_blu));
                            scrollToView(profITuoiDatiLL);
                            break;
                    }
                }
            });
        }
        // Forces the body open on every call, including in restricted mode, where there is no
        // click handler to collapse it again.
        profITuoiDatiContentLL.setVisibility(View.VISIBLE);


        // 2. Contatti section
        if(restricted){
            // remove the collapsing option for this card
            profContattiArrow.setVisibility(View.GONE);
            // Contatti LinearLayout does not have an OnClickListener
            profContattiLL.setOnClickListener(null);
        }
        // update the card base on the "collapsed status"
        else {
            profContattiArrow.setVisibility(View.VISIBLE);
            profContattiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_meno_blu));

            profContattiLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same toggle rules as the personal data card: VISIBLE collapses, INVISIBLE
                    // and GONE expand.
                    int status = profContattiContentLL.getVisibility();
                    switch (status) {
                        case View.VISIBLE:
                            profContattiContentLL.setVisibility(View.GONE);
                            profContattiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_piu_blu));
                            scrollToView(profContattiLL);
                            break;
                        case View.INVISIBLE:
                            profContattiContentLL.setVisibility(View.VISIBLE);
                            profContattiContentLL.requestFocusFromTouch();
                            profContattiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_meno_blu));
                            scrollToView(profContattiLL);
                            break;
                        case View.GONE:
                            profContattiContentLL.setVisibility(View.VISIBLE);
                            profContattiContentLL.requestFocusFromTouch();
                            profContattiArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_meno_blu));
                            scrollToView(profContattiLL);
                            break;

                    }
                }
            });
        }
        // Expanded unconditionally, matching the minus icon set above.
        profContattiContentLL.setVisibility(View.VISIBLE);


        // 3. Documento section
        if(restricted){
            // remove the collapsing option for this card;
            profDocumentoArrow.setVisibility(View.GONE);
            // Documento LinearLayout does not have an OnClickListener
            profDocumentoLL.setOnClickListener(null);
        }
        // update the card base on the "collapsed status"
        else {
            profDocumentoArrow.setVisibility(View.VISIBLE);
            profDocumentoArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_meno_blu));
            profDocumentoLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same toggle rules as the other two cards.
                    int status = profDocumentoContentLL.getVisibility();
                    switch (status) {
                        case View.VISIBLE:
                            profDocumentoContentLL.setVisibility(View.GONE);
                            profDocumentoArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_piu_blu));
                            scrollToView(profDocumentoLL);
                            break;
                        case View.INVISIBLE:
                            profDocumentoContentLL.setVisibility(View.VISIBLE);
                            profDocumentoContentLL.requestFocusFromTouch();
                            profDocumentoArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_meno_blu));
                            scrollToView(profDocumentoLL);
                            break;
                        case View.GONE:
                            profDocumentoContentLL.setVisibility(View.VISIBLE);
                            profDocumentoContentLL.requestFocusFromTouch();
                            profDocumentoArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_meno_blu));
                            scrollToView(profDocumentoLL);
                            break;
                    }
                }
            });
        }

        // Expanded unconditionally, like the other two bodies.
        profDocumentoContentLL.setVisibility(View.VISIBLE);


    }

    /**
     * Scrolls the main scroll view to the top of the given view
     */
    private void scrollToView(final View view){
        // Posting runs the scroll later on the UI thread, after the click handler has returned, so
        // the header position is read after the visibility change.
        profMainScrollViewSV.post(new Runnable() {
            @Override
            public void run() {

                // Scrolls vertically to the view's top offset within its parent, with no
                // horizontal movement.
                if (view != null)
                    profMainScrollViewSV.smoothScrollTo(0, view.getTop());
            }
        });
    }


}
