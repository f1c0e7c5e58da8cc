/*
 * Hosts the form for entering a card number and expiry date and returns both values to the calling
 * activity as the extras "ts_number" and "ts_exp_date" with RESULT_OK, or sets RESULT_CANCELED
 * when the user goes back.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import app.eid.enrollment.InsertDataTSFragment;

import sybevel.posteapp.appposteid.NoMenuAct;

public class RecuperoInfoTSAct extends NoMenuAct implements InsertDataTSFragment.InsertDataTSInteractionListener {

    public static final String TAG = RecuperoInfoTSAct.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the form.
        if (savedInstanceState != null) {
            return;
        }

        // Added under its TAG so the fragment manager can find it again after recreation.
        InsertDataTSFragment insertDataTSFragment = new InsertDataTSFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(R.id.container, insertDataTSFragment, InsertDataTSFragment.TAG);
        // fade transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        ft.commit();
    }

    @Override
    public void onDataEntered(String tsNumber, String tsExpDate) {

        String info = "TS number inserted --> " + tsNumber + ", ts exp date --> " + tsExpDate;
        
        Intent dataIntent = new Intent();
        dataIntent.putExtra("ts_number", tsNumber);
        dataIntent.putExtra("ts_exp_date", tsExpDate);

        // The result must be set before finish so the caller receives it with the two extras.
        setResult(Activity.RESULT_OK, dataIntent);
        
        finish();
    }

    @Override
    public void onBackPressed() {
      	super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
