/*
 * Lets the user pick one of three cards and stores the matching MRTDConsts.TypeOfCFDocs constant
 * name through PosteIDDataHelper. It then tells the host activity through
 * DocumentSelectionListener. Each click saves before it calls back, so the choice is already
 * stored when onDocumentTypeSelected runs. onCreateView also sends a tracking event, and onResume
 * shows the host toolbar with a fixed title. The host must implement DocumentSelectionListener and
 * be a NoMenuAct.
 */
package app.ui.documents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import it.sybevel.mobile.mrtd.MRTDConsts;

import app.support.AppUtils;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;

/**
 * This fragment lets the user choose which fiscal code document type he wants to use.
 */
public class DocumentSelectionFragment extends Fragment {

    /**
     * Implemented by the host activity. The call carries no argument, so the chosen type has to be
     * read back from where saveDocumentType stored it.
     */
    public interface DocumentSelectionListener {
        void onDocumentTypeSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(2131492959, container, false);

        fragmentView.setBackgroundColor(getResources().getColor(2131099676));

        CardView codiceFiscaleCardFC = fragmentView.findViewById(R.id.fragment_document_selection_cf_card);
        codiceFiscaleCardFC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the constant's name() string, in this case "CODICE_FISCALE_CARD", not the
                // enum value itself.
                saveDocumentType(MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.name());
                // Skipped when the fragment is detached, although by then the type has already
                // been saved.
                if (getActivity() != null) {
                    ((DocumentSelectionListener) getActivity()).onDocumentTypeSelected();
                }
            }
        });

        CardView codiceFiscaleCard = fragmentView.findViewById(R.id.fragment_document_selection_cf_card_paper);
        codiceFiscaleCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDocumentType(MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARTACEO.name());
                if (getActivity() != null) {
                    ((DocumentSelectionListener) getActivity()).onDocumentTypeSelected();
                }
            }
        });

        CardView healthCard = fragmentView.findViewById(R.id.fragment_document_selection_health_card);
        healthCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDocumentType(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name());
                if (getActivity() != null) {
                    ((DocumentSelectionListener) getActivity()).onDocumentTypeSelected();
                }
            }
        });
        // Different tracking labels are sent depending on whether AppUtils.isDocumentTypeSupported accepts
        // this context.
        if (AppUtils.isDocumentTypeSupported(getContext())) {
            // onCreateView runs again whenever the view is recreated, so this event is sent once
            // per view creation, not once per fragment.
            AppUtils.sendTrackingEvent(getString(2131755200),getString(2131755201),  getString(2131755286));
        } else {
            AppUtils.sendTrackingEvent(getString(2131755199),getString(2131755202), getString(2131755292));
        }
        return fragmentView;
    }

    /**
     * Creates a new PosteIDDataHelper from the current activity on each save and passes the string
     * to setCfDocType. The fragment keeps no copy.
     */
    private void saveDocumentType(String documentType) {
        PosteIDDataHelper posteIDDataHelper = new PosteIDDataHelper(getActivity());
        posteIDDataHelper.setCfDocType(documentType);
    }

    @Override
    public void onResume() {

        super.onResume();

        if (getActivity() != null) {
            ((NoMenuAct) getActivity()).getToolbar().setToolbarVisible(true);
            ((NoMenuAct) getActivity()).getToolbar().setTitleText(2131756063);
        }
    }
}
