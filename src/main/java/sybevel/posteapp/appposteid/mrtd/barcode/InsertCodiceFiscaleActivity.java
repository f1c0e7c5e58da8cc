/*
 * Hosts InsertCodiceFiscaleFragment and returns the entered code to the caller as the "CF" extra
 * with RESULT_OK, finishing right after.
 */
package sybevel.posteapp.appposteid.mrtd.barcode;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.mrtd.InsertCodiceFiscaleFragment;

public class InsertCodiceFiscaleActivity extends NoMenuAct implements InsertCodiceFiscaleFragment.CodiceFiscaleInteractionListener {


    @Override
    public void submitCodiceFiscale(String cf) {
        // The code is passed through unchanged; BarcodeScannerActivity reopens this screen when it
        // is empty.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("CF",cf);
        setResult(RESULT_OK,returnIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        fullScreen = true;
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showInsertFragment();
        }
    }

    /**
     * Runs on first creation only; after recreation the fragment manager restores it.
     */
    public void showInsertFragment(){
        InsertCodiceFiscaleFragment insertFragment = new InsertCodiceFiscaleFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // add is enough here because it only runs on first creation, when the container is still
        // empty.
        transaction.add(R.id.container, insertFragment, InsertCodiceFiscaleFragment.TAG);
        // fade transition
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }
}
