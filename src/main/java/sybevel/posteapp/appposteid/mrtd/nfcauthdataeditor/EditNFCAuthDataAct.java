/*
 * Hosts the NFC authentication-data editor layout and returns what the user submits to the
 * activity that started it. The fragment calls onAuthDataSubmitted. Valid data goes back as
 * RESULT_OK with a three-item string list; otherwise the result is RESULT_CANCELED. The activity
 * finishes in both cases.
 */
package sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.R;

/**
 * NFC Authentication data Editor
 */
public class EditNFCAuthDataAct extends NoMenuAct implements EditNFCAuthDataFragment.EditAuthNFCDataListener
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the base onCreate already sees both flags as true.
        this.sessionExpired = true;
        this.welcomeDismissed = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nfc_auth_data);

    }

    /**
     * {@link EditNFCAuthDataFragment.EditAuthNFCDataListener}
     *
     * @param documentNumber
     * @param birthDate
     * @param expireDate
     */
    @Override
    public void onAuthDataSubmitted(String documentNumber, String birthDate, String expireDate){
        // If any of the three values is null or empty, the result is RESULT_CANCELED with no data
        // intent.
        if(documentNumber == null || "".equals(documentNumber) ||
                birthDate == null || "".equals(birthDate) ||
                expireDate == null || "".equals(expireDate)){
            setResult(RESULT_CANCELED);
        } else {
            // Fixed order: index 0 document number, 1 birth date, 2 expiry date; the receiver
            // reads them by position under EXTRA_MRZ_AUTH_DATA.
            ArrayList<String > editedAuthData = new ArrayList<>(3);
            editedAuthData.add(0, documentNumber);
            editedAuthData.add(1, birthDate);
            editedAuthData.add(2, expireDate);
            Intent result = new Intent();
            result.putStringArrayListExtra("EXTRA_MRZ_AUTH_DATA", editedAuthData);
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
