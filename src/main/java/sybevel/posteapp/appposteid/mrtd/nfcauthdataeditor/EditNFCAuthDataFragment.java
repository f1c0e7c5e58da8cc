/*
 * Edit form for the three values used for NFC authentication: document number, birth date and
 * expiry date. onCreateView binds the views, fills them from an optional MRZ list in the arguments
 * and may show a retry dialog. onAttach keeps the host as the listener if it implements
 * EditAuthNFCDataListener. The continue handler validates and converts the dates, then passes them
 * to the listener. onDetach clears that listener, and onDestroyView releases the bindings.
 */
package sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.appbar.AppBarLayout;

import app.support.AppUtils;
import app.ui.nfcauth.NFCAuthEditDialogListener;

import it.poste.app.toolsanduiaddons.customviews.PosteEditDate;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import java.util.ArrayList;

import app.allavo.util.DateUtils;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;

public class EditNFCAuthDataFragment extends Fragment {
    /**
     * View fields are filled by the ButterKnife binding made in onCreateView and are not usable
     * before it or after onDestroyView unbinds them.
     */
    public AppBarLayout editAuthNFCAuthAB;
    public PosteToolbar editAuthNFCAuthPTB;
    public PosteEditText editAuthNFCAuthDocNumberPET;
    public PosteEditDate editAuthNFCAuthBirthDatePET;
    public PosteEditDate editAuthNFCAuthExpDatePET;
    public static final String TAG = EditNFCAuthDataFragment.class.getSimpleName();

    public Unbinder unbinder;
    /**
     * Set in onAttach only when the host implements the interface and cleared in onDetach; while
     * null, the continue handler shows the invalid-data dialog instead of submitting.
     */
    public EditAuthNFCDataListener listener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View payload = inflater.inflate(R.layout.fragment_edit_auth_nfc_data, container, false);
        unbinder = ButterKnife.bind(this, payload);
        ArrayList<String> mrzAuthData = new ArrayList<>();
        // The MRZ list is optional; without it the form starts empty.
        if(getArguments() != null) {
            if(getArguments().getSerializable("AUTH_DATA_FROM_MRZ_EXTRA") != null) {
                mrzAuthData = (ArrayList<String>) getArguments().getSerializable("AUTH_DATA_FROM_MRZ_EXTRA");
            }

            // When the caller flags a failed NFC authentication, a dialog is shown over the form.
            // Its neutral button passes clicks to NFCAuthEditDialogListener with this fragment.
            if(getArguments().getBoolean("RETRY_ON_AUTH_ERROR")) {
                //show dialog.
                AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
                a.setCancelable(true);
                a.setMessage(R.string.edit_auth_data_on_nfc_auth_error_dialog_message)
                        .setNeutralButton(R.string.edit_auth_data_on_nfc_auth_error_dialog_neutral_btn,
                                new NFCAuthEditDialogListener(this));
                a.setTitle(R.string.common_dialog_title);
                a.create().show();
            }
        }

        editAuthNFCAuthAB.setBackgroundColor(R.color.colorTransparent);
        editAuthNFCAuthPTB.setTitleText(R.string.edit_auth_data_ptb_title);
        // A non-empty list is read at positions 0, 1 and 2, so it needs all three entries:
        // document number, MRZ birth date and MRZ expiry date.
        if(mrzAuthData != null && !mrzAuthData.isEmpty()) {
            editAuthNFCAuthDocNumberPET.setText(mrzAuthData.get(0));
            // A date that fromMrzDate turns into null leaves its field as it was rather than
            // showing the raw MRZ value.
            String editableBirthDate = DateUtils.fromMrzDate(mrzAuthData.get(1));
            if(editableBirthDate != null){
                editAuthNFCAuthBirthDatePET.setText(editableBirthDate);
            }
            String editableExpDate = DateUtils.fromMrzDate(mrzAuthData.get(2));
            if(editableExpDate != null){
                editAuthNFCAuthExpDatePET.setText(editableExpDate);
            }
        }

        AppUtils.sendTrackingEvent(getString(R.string.eid_lab_analitics_section_nfc_auth_data_edit),
                getString(R.string.eid_lab_analitics_group_nfc_auth_data_edit),
                getString(R.string.eid_lab_analitics_button_event1));

        return payload;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            // A host that does not implement the listener leaves listener null; the error strings
            // built here are not thrown or logged.
            if(context instanceof EditAuthNFCDataListener) {
                listener = (EditAuthNFCDataListener) context;
            } else {
                String errorString = context.toString() + " must implement IEditAuthNFCDataInteractionListener";
            }
        }
        catch (ClassCastException e)
        {
            String errorString = context.toString() + " must implement IEditAuthNFCDataInteractionListener";
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        BaseAct baseAct = (BaseAct) getActivity();
        if(baseAct != null)
        {
            PosteToolbar pt = baseAct.getToolbar();
            if(pt != null)
            {
                pt.setTitleText(getString(R.string.edit_auth_data_ptb_title));
                pt.setBackgroundColor(R.color.colorTransparent);
                pt.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void showInvalidDataDialog(){
        AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
        a.setCancelable(true);
        a.setMessage(R.string.edit_auth_data_on_wrong_data_error_dialog_message)
                .setNeutralButton(R.string.common_dialog_neutral_button,
                        (dialog, which) -> {
                            //do nothing.
                        });
        a.setTitle(R.string.common_dialog_title);
        a.create().show();
    }

    public void onClickEditAuthNFCAuthContinueBtn(){
        // Every field must be non-null and non-empty and a listener must be attached; otherwise
        // the user sees the invalid-data dialog.
        if(editAuthNFCAuthDocNumberPET.getText() == null
                || "".equals(editAuthNFCAuthDocNumberPET.getText().toString())
                || editAuthNFCAuthBirthDatePET.getText() == null
                || "".equals(editAuthNFCAuthBirthDatePET.getText().toString())
                || editAuthNFCAuthExpDatePET.getText() == null
                || "".equals(editAuthNFCAuthExpDatePET.getText().toString())
                || listener == null){
            showInvalidDataDialog();
        } else {
           String birthDate = editAuthNFCAuthBirthDatePET.getText().toString();
           String expDate = editAuthNFCAuthExpDatePET.getText().toString();
           // Both dates must be exactly ten characters before conversion; a nine- or
           // eleven-character entry is rejected here.
           if(birthDate.length() != 10 || expDate.length() != 10){
               showInvalidDataDialog();
               return;
           }
            // Each date is converted back to MRZ form; a null from the conversion counts as
            // invalid and stops the submit.
            birthDate = DateUtils.toMrzDate(birthDate);
            expDate = DateUtils.toMrzDate(expDate);
           if(birthDate == null){
               showInvalidDataDialog();
               return;
           }
           if(expDate == null){
               showInvalidDataDialog();
               return;
           }
            // The document number is passed as typed, while both dates go in their converted MRZ
            // form.
            listener.onAuthDataSubmitted(editAuthNFCAuthDocNumberPET.getText().toString(),
                    birthDate,
                    expDate);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from calling into a detached host.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the edited authentication data.
     */
    public interface EditAuthNFCDataListener
    {
        void onAuthDataSubmitted(String documentNumber, String birthDate, String expireDate);
    }


}
