package sybevel.posteapp.appposteid.mrtd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import c.j.a.m;

import com.google.android.material.R;

import app.eid.enrollment.InsertDataTSFragment;

import sybevel.posteapp.appposteid.NoMenuAct;

public class RecuperoInfoTSAct extends NoMenuAct implements InsertDataTSFragment.InsertDataTSInteractionListener {

    public static final String TAG = RecuperoInfoTSAct.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

	    useContainerLayout = true;
	    useCustomToolbar = true;

        super.onCreate(savedInstanceState);

        InsertDataTSFragment insertDataTSFragment = new InsertDataTSFragment();

        m ft = getSupportFragmentManager().a();

        ft.a(R.id.container, insertDataTSFragment, InsertDataTSFragment.TAG);
        c.j.a.a_2 record = (c.j.a.a_2) ft;
        // 4099: fade transition
        record.g = 4099;

        record.a();
    }

    @Override
    public void onDataEntered(String tsNumber, String tsExpDate) {

        String info = "TS number inserted --> " + tsNumber + ", ts exp date --> " + tsExpDate;
        
        Intent dataIntent = new Intent();
        dataIntent.putExtra("ts_number", tsNumber);
        dataIntent.putExtra("ts_exp_date", tsExpDate);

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
