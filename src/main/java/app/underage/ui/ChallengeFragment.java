/*
 * Shows the consent lines of an under-age challenge in a list and forwards accept and cancel taps
 * to a ChallengeActions listener. The challenge travels in the argument bundle under
 * "CHALLENGE_KEY", while the listener is assigned directly by newInstance. onCreateView checks the
 * argument, the challenge's signature and its transaction description before wiring the view. If
 * any of them is missing, it ends the host activity instead. onResume sets the activity toolbar
 * title each time the fragment returns to the front.
 */
package app.underage.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import java.util.List;

import app.support.AppUtils;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;
import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.TransactionDescription;

public class ChallengeFragment extends Fragment {

    public static final String TAG = ChallengeFragment.class.getSimpleName();
    /**
     * This field is assigned only in newInstance and is not stored in the bundle. A fragment
     * rebuilt from its arguments alone has it null, and the click handlers then skip the call.
     */
    public ChallengeActions listener;
    public CustomButton acceptButton;
    public CustomButton cancelButton;

    /**
     * Putting the challenge in the arguments lets it survive fragment recreation. The listener is
     * attached as a plain field.
     */
    public static ChallengeFragment newInstance(ChallengeUAgeRes challenge, ChallengeActions listener) {
        Bundle args = new Bundle();
        args.putSerializable("CHALLENGE_KEY", challenge);
        ChallengeFragment fragment = new ChallengeFragment();
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public ListView consentList;

    public ChallengeFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_challenge_underage, container, false);

        // A missing bundle, a missing key or a value of another type all hand off to
        // AppUtils.handleInvalidData and finish the activity. The inflated view is still returned
        // so the framework receives a non-null view.
        if (getArguments() == null || getArguments().getSerializable("CHALLENGE_KEY") == null || !(getArguments().getSerializable("CHALLENGE_KEY") instanceof ChallengeUAgeRes)) {
            AppUtils.handleInvalidData(getActivity());
            getActivity().finish();
            return view;
        }
        ChallengeUAgeRes challenge = (ChallengeUAgeRes) getArguments().getSerializable("CHALLENGE_KEY");

        TransactionDescription transactionDescription = challenge.getTransactionDescriptionUnderAge();
        // The consent list below is read from the transaction description, so it must be non-null
        // before this point.
        if (challenge.getSignatureSrv() == null || transactionDescription == null) {
            AppUtils.handleInvalidData(getActivity());
            getActivity().finish();
            return view;
        }

        acceptButton = view.findViewById(R.id.acceptButton);
        cancelButton = view.findViewById(R.id.cancelButton);
        consentList = view.findViewById(R.id.consent_list);


        // Each consent string becomes one row, filling the consent_value text view of a
        // listview_item layout.
        List<String> consentData = challenge.getTransactionDescriptionUnderAge().getUserConsent();

        ArrayAdapter adapter = new ArrayAdapter(getContext(),
                R.layout.listview_item,
                R.id.consent_value,
                consentData);
        consentList.setAdapter(adapter);


        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Guarded because the listener can be null, as noted on the field.
                if (listener != null) {
                    listener.onAcceptClicked();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onCancelClicked();
                }
            }
        });


        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to extend BaseAct, since the toolbar is obtained
        // from it.
        BaseAct activity = (BaseAct) getActivity();
        if (activity != null) {
            PosteToolbar toolbar = activity.getToolbar();
            if (toolbar != null) {
                toolbar.setTitleText(getString(R.string.sign_the_badge));
                toolbar.setBackgroundColor(R.color.white);
                toolbar.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * This interface is implemented by whoever creates the fragment, and it decides what accepting
     * or cancelling the consent does.
     */
    public interface ChallengeActions {
        void onAcceptClicked();

        void onCancelClicked();
    }


}
