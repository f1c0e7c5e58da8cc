/*
 * Shows two cards and tells the host activity through CardSelectionListener which one the user
 * tapped. onCreateView inflates the layout, wires each card to one callback and sends a tracking
 * event whose labels depend on AppUtils.isDocumentTypeSupported. onResume then makes the host
 * toolbar visible and sets its title. The host must implement CardSelectionListener and be a
 * NoMenuAct, because getActivity() is cast to both.
 */
package app.ui.documents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.support.AppUtils;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;

/**
 * This fragment lets the user choose between two different document types.
 */
public class CardSelectionFragment extends Fragment {

    /**
     * Implemented by the host activity: the first callback fires for the card with id common_id,
     * the second for id_made_easy.
     */
    public interface CardSelectionListener {
        void onFirstCardSelected();

        void onSecondCardSelected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View fragmentView = inflater.inflate(2131492958, container, false);

        fragmentView.setBackgroundColor(getResources().getColor(2131099676));

        // The card is found as a CardView and held as a FrameLayout, its superclass, since only a
        // click listener is set on it.
        final FrameLayout idCardsContainer = (CardView) fragmentView.findViewById(R.id.common_id);

        idCardsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is null once the fragment is detached, so a late click is dropped
                // instead of throwing.
                if (getActivity() != null) {
                    ((CardSelectionListener) getActivity()).onFirstCardSelected();
                }
            }
        });

        final FrameLayout eIDCardsContainer = (CardView) fragmentView.findViewById(R.id.id_made_easy);

        eIDCardsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((CardSelectionListener) getActivity()).onSecondCardSelected();
                }
            }
        });

        // Different tracking labels are sent depending on whether AppUtils.isDocumentTypeSupported accepts
        // this context.
        if (AppUtils.isDocumentTypeSupported(getContext())) {
            AppUtils.sendTrackingEvent(getString(2131755207),
                    getString(2131755208),  getString(2131755286));
        } else {
            AppUtils.sendTrackingEvent(getString(2131755198),
                    getString(2131755209), getString(2131755292));
        }

        return fragmentView;
    }


    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume, so the toolbar state is applied again each time the fragment comes
        // back to the foreground.
        if (getActivity() != null) {
            ((NoMenuAct) getActivity()).getToolbar().setToolbarVisible(true);
            ((NoMenuAct) getActivity()).getToolbar().setTitleText(2131756062);
        }
    }
}
