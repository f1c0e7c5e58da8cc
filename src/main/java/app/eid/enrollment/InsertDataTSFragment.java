/*
 * A form screen that collects a date and a 20-character number, keeps the continue button's
 * enabled state in step with the input, and hands both values to the host activity. The layout is
 * inflated and wired in onCreateView, where two text watchers call isFormValid on every change.
 * The host is captured as the listener in onAttach and released in onDetach, so data reaches it
 * only while attached. onResume sets the toolbar title from the stored document type, and
 * onCreateView sends a tracking event chosen by whether the device has an NFC adapter.
 */
package app.eid.enrollment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import android.nfc.NfcAdapter;

import app.support.AppUtils;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditDate;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;
import it.sybevel.mobile.mrtd.MRTDConsts;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;

/**
 * Fragment for user data input.
 */

public class InsertDataTSFragment extends Fragment {

    public static final String TAG = InsertDataTSFragment.class.getSimpleName();

    // XML widgets
    public PosteEditDate dateEdit;
    public PosteEditText numberEdit;
    public CustomButton continueButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_insertdatatsm, container, false);

        dateEdit = (PosteEditDate) view.findViewById(R.id.editTextCFData);
        numberEdit = (PosteEditText) view.findViewById(R.id.editTextCFInsertNumber);
        continueButton = (CustomButton) view.findViewById(R.id.buttonCFDataContinue);


        // set length filter on insert number edit text
        numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The number is capped at 20 characters; isFormValid needs exactly 20, so the button can
        // only be enabled once the field is full.
        InputFilter[] filterArray = new InputFilter[1];

        filterArray[0] = new InputFilter.LengthFilter(20);
        numberEdit.getText().setFilters(filterArray);

        // Both watchers re-run isFormValid after each edit, so the button reflects the combined
        // state of both fields and not just the field that changed.
        numberEdit.addTextWatcher(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int end, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                continueButton.setCustomEnabled(isFormValid());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dateEdit.addTextWatcher(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                continueButton.setCustomEnabled(isFormValid());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // update button state
        continueButton.setCustomEnabled(isFormValid());

        // button click: pass the entered data to the listener
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This handler checks only that both fields are non-empty; the stricter format and
                // length rules are applied only through the button's enabled state.
                if (dateEdit.getText() != null && !"".equals(dateEdit.getText().toString()) && numberEdit.getText() != null && !"".equals(numberEdit.getText().toString())) {
                    String insertData = dateEdit.getText().toString();
                    String insertNumber = numberEdit.getText().toString();

                    // notify listener
                    if (listener != null) {
                        // Arguments go number first, then date, matching the
                        // InsertDataTSInteractionListener signature.
                        listener.onDataEntered(insertNumber, insertData);
                    }
                }
            }
        });

        // A null default adapter means the device has no NFC hardware, so a different set of
        // tracking strings is sent.
        if (NfcAdapter.getDefaultAdapter(getContext()) != null) {
            AppUtils.sendTrackingEvent(getString(R.string.title_dialog_firstime), getString(R.string.message_dialog_firstime), getString(R.string.okay));
        } else {
            AppUtils.sendTrackingEvent(getString(R.string.title_dialog_firstime_noncie), getString(R.string.message_dialog_firstime_noncie), getString(R.string.okay_img));
        }

        return view;
    }

    /**
     * The form is considered valid if all the form field have valid data.
     */
    public final boolean isFormValid() {
        // An empty or null field fails at once, before any pattern check.
        if (dateEdit.getText() == null || "".equals(dateEdit.getText().toString())
                || numberEdit.getText() == null || "".equals(numberEdit.getText().toString()))
            return false;

        // read text from GUI
        String codeStr = dateEdit.getText().toString();
        // The regex checks only the shape, two digits, slash, two digits, slash, four digits:
        // "01/02/2000" passes and so does "99/99/0000", while "1/2/2000" fails. With that date, a
        // 20-digit number returns true and a 19-digit one returns false.
        String numberStr = numberEdit.getText().toString();

        // code must have proper format (dd/mm/yyyy)
        // number must have 20 character
        return codeStr.matches("^\\d{2}/\\d{2}/\\d{4}$") && numberStr.length() == 20;
    }

    // fragment command listener
    public InsertDataTSInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verifies that the host activity implements the callback interface
        try {
            // Only a host that implements the interface becomes the listener; otherwise listener
            // stays null and clicks on continue do nothing.
            if (context instanceof InsertDataTSInteractionListener) {
                listener = (InsertDataTSInteractionListener) context;
            } else {
                String message = context.toString() + " must implement InsertDataTSInteractionListener";
            }
        } catch (ClassCastException e) {
            String message = context.toString() + " must implement InsertDataTSInteractionListener";
        }
    }

    @Override
    public void onDetach() {
        // Clearing the reference after detach keeps the fragment from calling into an activity
        // that no longer hosts it.
        super.onDetach();
        // Reset the listener to null
        listener = null;

    }

    @Override
    public void onResume() {
        super.onResume();

        //Set the action bar title
        if (getActivity() != null && getActivity() instanceof NoMenuAct) {
                // A title is set only when the host is a NoMenuAct. The health-card title is used
                // for every document type other than CODICE_FISCALE_CARD.
                if (new PosteIDDataHelper(getActivity()).getCfDocType().equals(MRTDConsts.TypeOfCFDocs.CODICE_FISCALE_CARD.toString()))
                    ((NoMenuAct) getActivity()).getToolbar().setTitleText(R.string.toolbar_title_insertCodiceFiscale);
                else
                    ((NoMenuAct) getActivity()).getToolbar().setTitleText(R.string.toolbar_title_insertDatiTesseraSanitaria);
        }
    }

    /**
     * Implemented by the host activity to receive the entered data.
     */
    public interface InsertDataTSInteractionListener {

        void onDataEntered(String insertNumber, String insertData);
    }
}
