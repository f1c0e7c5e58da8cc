/*
 * The main menu: it shows cards for the NFC document, the CIE and help, plus links for info,
 * privacy policy and privacy notice. onCreateView fills the extra-service texts from AppState.
 * Click handlers are attached in onResume and removed in onPause, so taps are handled only while
 * the fragment is resumed. The NFC and CIE cards both read getNfcState at the moment of the tap.
 * They send the same login or settings request when NFC is missing or off, and call different
 * listener methods only when NFC is enabled.
 */
package app.eid.enrollment;

import android.app.DialogFragment;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.dialog.DialogData;
import app.support.AppState;

import app.util.AppUtils;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import java.text.MessageFormat;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.customdialog.CustomDialogFrag;

/**
 * Main service selector fragment.
 */

public class ServicesMenuFragment extends Fragment {

    /**
     * NFC_NOTPRESENT means there is no adapter, NFC_DISABLED means an adapter that is switched
     * off, and NFC_ENABLED means one that is switched on.
     */
    public enum NfcState {NFC_NOTPRESENT, NFC_DISABLED, NFC_ENABLED}

    public static final String TAG = ServicesMenuFragment.class.getSimpleName();

    public interface ServicesListener {

        void onLoginRequested();


        void onNfcReadingRequested();


        void onPeRequested();



        void onNfcSettingsRequested();


        void onHelpRequested();
    }

    // CardViews
    public CardView nfcCard;
    public CardView cieCard;
    public CardView helpCard;

    // mission settings and info
    public CustomTextView infoText;
    public CustomTextView settingsText;
    public CustomTextView appSettingsText;
    public CustomTextView bonificoText;
    public CustomTextView peText, cieText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_services_menu, container, false);

        // view references
        CardView logoCard = (CardView) view.findViewById(R.id.cardView);
        nfcCard = (CardView) view.findViewById(R.id.bank_card_layout);
        cieCard = (CardView) view.findViewById(R.id.cie_card_layout);
        helpCard = (CardView) view.findViewById(R.id.more_service_card);

        infoText = (CustomTextView) view.findViewById(R.id.info_button);
        settingsText = (CustomTextView) view.findViewById(R.id.settings_button);
        appSettingsText = (CustomTextView) view.findViewById(R.id.settings_button_app);
        bonificoText = (CustomTextView) view.findViewById(R.id.bonifio_txt);
        peText = (CustomTextView) view.findViewById(R.id.pe_txt);
        cieText = (CustomTextView) view.findViewById(R.id.cie_txt);

        AppState appState = AppState.getInstance();
        // When the info is enabled, the PE and CIE labels are shown with their texts; otherwise
        // they are hidden with GONE and cleared.
        if (appState.moreServiceInfo != null && appState.moreServiceInfo.isEnabled()) {
            bonificoText.setText(MessageFormat.format(getResources().getString(R.string.more_services), new StringBuilder().append("\n").append(appState.moreServiceInfo.getBonifico()).toString()));
            peText.setVisibility(View.VISIBLE);
            peText.setText(appState.moreServiceInfo.getPe());
            cieText.setVisibility(View.VISIBLE);
            cieText.setText(appState.moreServiceInfo.getCie());
        } else {
            // With the info missing or disabled, the placeholder is filled with an empty string,
            // so the resource text shows without a bonifico line.
            bonificoText.setText(MessageFormat.format(getResources().getString(R.string.more_services), ""));
            peText.setVisibility(View.GONE);
            peText.setText("");

            cieText.setVisibility(View.GONE);
            cieText.setText("");
        }

        return view;
    }

    @Override
    public void onPause() {
        // Removing every handler here matches the set attached in onResume, so no click can reach
        // the listener while the fragment is paused.
        super.onPause();

        // cleanup GUI callbacks
        infoText.setOnClickListener(null);
        settingsText.setOnClickListener(null);
        appSettingsText.setOnClickListener(null);
        nfcCard.setOnClickListener(null);

        cieCard.setOnClickListener(null);
        helpCard.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        // New handler objects are created on each resume, replacing any earlier ones on the same
        // views.
        super.onResume();

        // GUI callbacks
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DialogData config = new DialogData();

                config.body = getString(R.string.explanation_text_info_button);
                config.title = getString(R.string.title_info_alert);

                DialogFragment dialogWarning = new CustomDialogFrag();
                Bundle b1 = new Bundle();
                // The dialog reads its title and body from this Serializable DialogData under this
                // exact key, trailing space included.
                b1.putSerializable("_CONFIG_EXTRA ", config);
                dialogWarning.setArguments(b1);
                dialogWarning.show(getActivity().getFragmentManager(), CustomDialogFrag.TAG);
            }
        });

        settingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.openPrivacyPolicy(getActivity());
            }
        });

        appSettingsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.openPrivacyNotice(getActivity());
            }
        });

        // The two cards use separate listener classes because their NFC_ENABLED branches call
        // different listener methods.
        nfcCard.setOnClickListener(new NfcCardClickListener());
        cieCard.setOnClickListener(new CieCardClickListener());

        // A help tap is forwarded only when a listener is set.
        helpCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHelpRequested();
                }
            }
        });

    }

    /**
     * Queried on every card tap instead of cached, so the user turning NFC on or off in settings
     * takes effect at the next tap.
     */
    public NfcState getNfcState() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());

        boolean present = false;
        boolean enabled = false;

        if (nfcAdapter != null) {
            // adapter is available
            present = true;

            if (nfcAdapter.isEnabled()) {
                // adapter is available AND enabled
                enabled = true;
            }
        }

        // do evaluate the NFC state
        NfcState state = NfcState.NFC_NOTPRESENT;
        // The state starts as NFC_NOTPRESENT and changes only when an adapter exists; isEnabled
        // then chooses between the enabled and disabled states.
        if (present) {
            state = (enabled) ? NfcState.NFC_ENABLED : NfcState.NFC_DISABLED;
        }

        return state;
    }

    // fragment activity interaction listener
    public ServicesListener listener;

    // util classes

    public class NfcCardClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The switch covers all three NfcState values, so every tap maps to exactly one
            // listener call, or to nothing when no listener is set.
            switch (getNfcState()) {
                case NFC_NOTPRESENT:
                    //go to login
                    if (listener != null) {
                        listener.onLoginRequested();
                    }
                    break;

                case NFC_DISABLED:
                    // NFC device is present but it's not enabled => show a dialog which redirects the user to enable NFC from system settings
                    if (listener != null) {
                        listener.onNfcSettingsRequested();
                    }
                    break;

                case NFC_ENABLED:
                    // NFC device is present and enabled => try to read an enrolled device

                    if (listener != null) {
                        listener.onNfcReadingRequested();
                    }
                    break;
            }
        }
    }

    public class CieCardClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            switch (getNfcState()) {
                case NFC_NOTPRESENT:
                    //go to login
                    if (listener != null) {
                        listener.onLoginRequested();
                    }
                    break;

                case NFC_DISABLED:
                    // NFC device is present but it's not enabled => show a dialog which redirects the user to enable NFC from system settings
                    if (listener != null) {
                        listener.onNfcSettingsRequested();
                    }
                    break;

                case NFC_ENABLED:
                    // NFC device is present and enabled => try to read an enrolled device

                    if (listener != null) {
                        // This is the only branch that differs from NfcCardClickListener: with NFC
                        // enabled, the CIE card requests onPeRequested instead of
                        // onNfcReadingRequested.
                        listener.onPeRequested();
                    }
                    break;
            }
        }
    }

}
