/*
 * A fragment for fiscal code entry. It inflates ac_insert_cf, binds its views with ButterKnife and
 * shows instructions that depend on whether the device is supported. When it resumes, it sets the
 * host toolbar's title, color and visibility. The host activity is expected to implement
 * CodiceFiscaleInteractionListener; the listener is captured in onAttach and cleared in onDetach.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import app.eid.core.util.IdentityUtils;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.CommonBaseAct;
import sybevel.posteapp.appposteid.R;

public class InsertCodiceFiscaleFragment extends Fragment {

    public PosteEditText insertCFPid;

    public CustomButton insertCFContinueBT;

    public Unbinder unbinder;

    /**
     * Stays null when the host does not implement the interface, because the failed cast is caught
     * in onAttach; it is also reset to null in onDetach.
     */
    public CodiceFiscaleInteractionListener listener;

    public String codiceFiscale = "";

    public static final String TAG = InsertCodiceFiscaleFragment.class.getSimpleName();

    public InsertCodiceFiscaleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (CodiceFiscaleInteractionListener) context;
        } catch (ClassCastException e) {
            String TAG = context.toString() + " must implement InsertCodiceFIscaleInteractionListener";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.ac_insert_cf, container, false);
        // The Unbinder is kept so that onDestroyView can release the bindings when the view is
        // torn down.
        unbinder = ButterKnife.bind(this,
                rootView);

        if (IdentityUtils.isDeviceSupported(getContext())) {
            IdentityUtils.showInstructions(getString(R.string.bt_insert_cf_instructions_title),
                    getString(R.string.bt_insert_cf_message_with_biometrics_authorization),
                    getString(R.string.activation_btn_title));
        } else {
            IdentityUtils.showInstructions(getString(R.string.bt_insert_cf_instructions_title_without_biometrics),
                    getString(R.string.bt_insert_cf_message_without_biometrics_authorization),
                    getString(R.string.reEnroll_btn_title));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Setta titolo, colore e visibilità della toolbar.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The host must be a BaseAct, otherwise this cast throws ClassCastException; a null
        // activity is handled by the check below.
        CommonBaseAct activity = (BaseAct) getActivity();
        PosteToolbar toolbar = null;

        if (activity != null) {
            toolbar = activity.getToolbar();
            if (toolbar != null) {
                toolbar.setTitleText(getString(R.string.bt_insert_cf_title));
                toolbar.setBackgroundColor(R.color.brand_blue);
                toolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface CodiceFiscaleInteractionListener {
        /**
         * Called by the host side to receive the fiscal code the user entered.
         */
        void submitCodiceFiscale(String codiceFiscale);
    }

}
