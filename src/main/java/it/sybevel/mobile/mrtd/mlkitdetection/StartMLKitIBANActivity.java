/*
 * Hosts an IBAN scanning fragment and turns its callbacks into an activity result with two extras:
 * a status under "IBAN_SCAN_RESULT_KEY" and the recognized text under "IBAN_RETRIEVED_KEY".
 * onCreate reads an optional RichText from the launching intent. It then either asks for camera
 * permission or adds the scanner right away, and the permission callback adds it later. Success
 * and failure both finish with RESULT_OK, so callers tell them apart only by the status extra.
 */
package it.sybevel.mobile.mrtd.mlkitdetection;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.iban.scan.IbanScanFragment;

import app.storage.richtext.RichText;

import it.sybevel.mobile.mrtd.R;

public class StartMLKitIBANActivity extends AppCompatActivity implements IbanScanFragment.FragmentListener {

    /**
     * Passed to the scanner fragment; stays null when the launching intent carries no extras under
     * "TEXT_TO_SHOW_PARAM_NAME".
     */
    public RichText textToShow;

    /**
     * The fragment's own result string is sent back unchanged as the status, together with the
     * text that was read, so it never carries the valid value set by finishWithValidIban.
     */
    @Override
    public void onScanFailed(String text, String result) {
        String message = "DETECTED TEXT, NOT IBAN -----> " + text;
        Intent i = new Intent();
        i.putExtra("IBAN_SCAN_RESULT_KEY", result);
        i.putExtra("IBAN_RETRIEVED_KEY", text);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public void onScanSucceeded(String text, Bitmap bitmap) {
        String message = "DETECTED IBAN -----> " + text;
        finishWithValidIban(text);
    }

    /**
     * Sets the fixed "IBAN_SCAN_RESULT_VALUE_VALID" status, which is the only way a caller can
     * tell a recognized IBAN from the failure path.
     */
    public final void finishWithValidIban(String iban) {
        Intent i = new Intent();
        i.putExtra("IBAN_SCAN_RESULT_KEY", "IBAN_SCAN_RESULT_VALUE_VALID");
        i.putExtra("IBAN_RETRIEVED_KEY", iban);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_ibanmlkit);

        if (getIntent() != null && getIntent().getExtras() != null) {
            textToShow = (RichText)getIntent().getExtras().getSerializable("TEXT_TO_SHOW_PARAM_NAME");
        }

        int permission= ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 12345);
        } else if (getSupportFragmentManager().findFragmentByTag(IbanScanFragment.TAG) == null) {
            showScannerFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Any answer to request 12345 shows the scanner; grantResults is not read here.
        if (requestCode == 12345) {
            showScannerFragment();
        }
    }

    public void showScannerFragment() {
        IbanScanFragment fragment = IbanScanFragment.newInstance(textToShow);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, IbanScanFragment.TAG);
        // fade transition
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Commits even after the activity's state has been saved, with the risk that the add is
        // lost if that saved state is later restored.
        transaction.commitAllowingStateLoss();
    }
}
