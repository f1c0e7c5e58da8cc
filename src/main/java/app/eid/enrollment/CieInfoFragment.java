/*
 * Shows two ways to continue enrollment with an identity card, as two card views whose taps go to
 * a CieInfoListener set by the host. onCreateView inflates the layout and picks the label texts
 * from the shared AppState: configured texts when extra service info exists and is enabled,
 * otherwise a default string with the second label hidden. Click handlers are attached in onResume
 * and removed in onPause, so taps are handled only while the fragment is resumed. A help link
 * opens a dialog whose body is partly bold.
 */
package app.eid.enrollment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.customdialog.CustomDialogFrag;

import app.dialog.DialogData;
import app.support.AppState;
import app.text.spans.BoldFormatter;
import app.text.spans.FormattedText;

public class CieInfoFragment extends Fragment {

    public interface CieInfoListener {

        /**
         * Called on a tap of the first card; the second card calls onCieClicked.
         */
        void onPinClicked();
        void onCieClicked();
    }

    // Fields: Interaction
    public CieInfoListener listener;

    // Log
    public static final String TAG = CieInfoFragment.class.getSimpleName();

    // Fields: Views
    public CardView pinCard;
    public CardView cieCard;
    public CustomTextView pinText;
    public CustomTextView cieNoPinText;
    public CustomTextView helpText;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_cie_info, container, false);

        // Views
        pinCard = rootView.findViewById(R.id.firstCard);
        cieCard = rootView.findViewById(R.id.secondCard);
        pinText = rootView.findViewById(R.id.pin_text);
        cieNoPinText = rootView.findViewById(R.id.cieNoPin_text);
        // The help link is bound to the uploadCard_text view; its handler opens the help dialog.
        helpText = rootView.findViewById(R.id.uploadCard_text);

        AppState appState = AppState.getInstance();
        // Both checks are needed: moreServiceInfo may be null, and even when present its texts are
        // used only if isEnabled returns true.
        if (appState.moreServiceInfo != null && appState.moreServiceInfo.isEnabled()) {
            pinText.setVisibility(View.VISIBLE);
            pinText.setText(appState.moreServiceInfo.getCiePin());
            cieNoPinText.setVisibility(View.VISIBLE);
            cieNoPinText.setText(appState.moreServiceInfo.getCieNoPin());
        }
        else {
            // Fallback keeps the first label visible with a default string and hides the second
            // label entirely, so it takes no space.
            pinText.setVisibility(View.VISIBLE);
            pinText.setText(getString(R.string.pin_card_label_new));
            cieNoPinText.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onPause() {

        super.onPause();
        // Handlers are cleared here and recreated in onResume, so no tap reaches the listener
        // while the fragment is not in the foreground.
        pinCard.setOnClickListener( null );
        cieCard.setOnClickListener( null );
        helpText.setOnClickListener( null );
    }

    @Override
    public void onResume() {

        super.onResume();
        // The host is cast to BaseAct without a type check, so a host of any other type throws
        // ClassCastException here.
        if (getActivity() != null)
            ((BaseAct) getActivity()).getToolbar().setTitleText(R.string.title_activity_cie_options_new);

        pinCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no listener set, the tap is ignored.
                if (listener != null)
                    listener.onPinClicked();
            }
        });

        cieCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null)
                    listener.onCieClicked();
            }
        });

        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FormattedText body = new FormattedText(getString(R.string.ciedocument_request_new));
                // Bolds the body from a fixed character offset to its end, so that offset has to
                // stay in step with the text of ciedocument_request_new.
                body.addFormatter(new BoldFormatter(518, body.text.length()));

                DialogData dialogData = new DialogData();
                dialogData.title = getString(R.string.app_name_new);
                dialogData.bodyText = body;
                DialogFragment dialogFragment = new CustomDialogFrag();
                Bundle dialogFragmentArguments = new Bundle();
                // DialogData reaches CustomDialogFrag as a Serializable argument under this exact
                // key, trailing space included.
                dialogFragmentArguments.putSerializable("_CONFIG_EXTRA ", dialogData);
                dialogFragment.setArguments(dialogFragmentArguments);
                // This handler exists only while the fragment is resumed, so the activity is
                // attached when it runs.
                dialogFragment.show(getActivity().getFragmentManager(), CustomDialogFrag.TAG);
            }
        });
    }
}
