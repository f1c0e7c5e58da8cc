/*
 * Runs chip-and-PIN identification with an electronic identity card. A start dialog leads to PIN
 * entry, and the PIN is sent to NFCReaderCIEAct under request 33333. onActivityResult turns the
 * CieResponse into one of several MessageFragment dialogs or, on success, stores the card
 * signature and Base64 certificate in MRTDDataHelper and the tax code in PosteIDDataHelper. Each
 * dialog is described by a DialogOptions whose button actions, 111 for PIN entry, 200 to close and
 * 201 to continue registration, come back through onButtonClick. The last submitted PIN is kept
 * across recreation under "PIN_KEY".
 */
package sybevel.posteapp.appposteid.mrtd.chipandpin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;
import app.ui.pin.PinCallback;
import app.ui.pin.PinEntryFragment;
import app.support.AppUtils;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.R;

import common.util.text.log.AppLog;

import it.sybevel.mobile.mrtd.MRTDDataHelper;

import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import app.cie.model.CieResponse;
import app.cie.nfc.CieConstants;

import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.jce.PrincipalUtil;

import sybevel.posteapp.appposteid.NoMenuAct;
import sybevel.posteapp.appposteid.mrtd.CompleteRegistrationActivity;
import sybevel.posteapp.appposteid.mrtd.NFCReaderCIEAct;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.StartRegistrationActivity;

public class ChipAndPinAct extends NoMenuAct implements MessageFragment.ButtonListener, PinCallback {

    public static final String TAG = ChipAndPinAct.class.getSimpleName();

    public String pin = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        noActionBar = true;
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the dialogs, so the start dialog is added
        // only on first creation.
        if (savedInstanceState == null) {
            showStartDialog();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            pin = savedInstanceState.getString("PIN_KEY");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("PIN_KEY",pin);
    }

    /**
     * Its only button carries action 111, which opens PIN entry; a tracking event is sent each
     * time it is shown.
     */
    private void showStartDialog(){
        DialogOptions options = new DialogOptions();
        options.background = R.color.cardview_light_background;
        options.showToolbar = true;
        options.toolbarTitle = 2131756071;
        options.image = 2131230869;
        options.title = 2131755647;
        options.subtitle = 2131755754;
        options.primaryButtonStyle = 3;
        options.primaryButtonText = 2131755342;
        options.primaryButtonAction = 111;
        options.animatedImage = true;
        options.alignTextStart = true;
        showDialog(options);
        AppUtils.sendTrackingEvent(getString(2131755183), getString(2131755184), getString(2131755292));
    }
    @Override
    public void onButtonClick(int btnId) {
        // These codes are the primaryButtonAction and secondaryButtonAction values set in the
        // show*Dialog methods.
        switch(btnId){
            case 111:
                PinEntryFragment fragment = new PinEntryFragment();
                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.add(R.id.container, fragment, null);
                // Back stack entry lets onPinSubmitted pop the PIN screen off before launching the
                // reader.
                t.addToBackStack(null);
                t.commitAllowingStateLoss();
                break;
            case 200:
                finish();
                break;
            case 201:
                Intent intent = new Intent();
                // Starts registration completion without finishing this activity.
                intent.setClass(this, CompleteRegistrationActivity.class);
                startActivity(intent);
                break;
        }
    }


    @Override
    public void onPinSubmitted(String pin) {
        // PIN screen is removed first so the dialog below it is visible on return.
        getSupportFragmentManager().popBackStack();
        Intent cieReadIntent = new Intent(ChipAndPinAct.this, NFCReaderCIEAct.class);
        cieReadIntent.putExtra("PIN", pin);
        // Result code 33333 is the one onActivityResult checks.
        startActivityForResult(cieReadIntent, 33333);
        this.pin = pin;
    }

    /**
     * Only dialog offering a second attempt: primary button 200 closes, secondary 111 reopens PIN
     * entry.
     */
    public void showRetryDialog(){
        DialogOptions options = new DialogOptions();
        options.background = 2131099676;
        options.showToolbar = false;
        options.image = 2131230964;
        options.title = 2131756080;
        options.subtitle = 2131755489;
        options.primaryButtonStyle = 5;
        options.primaryButtonText = 2131755328;
        options.primaryButtonAction = 200;
        options.secondaryButtonStyle = 4;
        options.secondaryButtonText = 2131755344;
        options.secondaryButtonAction = 111;
        options.animatedImage = true;
        showDialog(options);
        AppUtils.sendTrackingEvent(getString(2131755122), getString(2131755123), getString(2131755292));
    }

    /**
     * Shown when the card certificate has expired.
     */
    public void showFirstErrorDialog(){
        DialogOptions options = new DialogOptions();
        options.background = 2131099676;
        options.showToolbar = false;
        options.image = 2131230965;
        options.title = 2131756078;
        options.subtitle = 2131755486;
        options.primaryButtonStyle = 5;
        options.primaryButtonText = 2131755328;
        options.primaryButtonAction = 200;
        options.animatedImage = true;
        showDialog(options);
        AppUtils.sendTrackingEvent(getString(2131755126), getString(2131755127), getString(2131755292));
    }

    /**
     * Shown for the tag-lost status code.
     */
    public void showTagLostDialog(){
        DialogOptions options = new DialogOptions();
        options.background = 2131099676;
        options.showToolbar = false;
        options.image = 2131230963;
        options.title = 2131756083;
        options.subtitle = 2131755787;
        options.primaryButtonStyle = 4;
        options.primaryButtonText = 2131755328;
        options.primaryButtonAction = 200;
        options.animatedImage = true;
        showDialog(options);
        AppUtils.sendTrackingEvent(getString(2131755118), getString(2131755119), getString(2131755292));
    }

    /**
     * Shown for the locked-PIN status code.
     */
    public void showSecondErrorDialog(){
        DialogOptions options = new DialogOptions();
        options.background = 2131099676;
        options.showToolbar = false;
        options.image = 2131230966;
        options.title = 2131756081;
        options.subtitle = 2131755488;
        options.primaryButtonStyle = 5;
        options.primaryButtonText = 2131755328;
        options.primaryButtonAction = 200;
        options.animatedImage = true;
        showDialog(options);
        AppUtils.sendTrackingEvent(getString(2131755130), getString(2131755131), getString(2131755292));
    }

    /**
     * Catch-all for other error codes, reader result 100, and exceptions while handling a
     * successful read.
     */
    public void showThirdErrorDialog(){
        DialogOptions options = new DialogOptions();
        options.background = 2131099676;
        options.showToolbar = false;
        options.image = 2131230967;
        options.title = 2131756079;
        options.subtitle = 2131755487;
        options.primaryButtonStyle = 5;
        options.primaryButtonText = 2131755328;
        options.primaryButtonAction = 200;
        options.animatedImage = true;
        showDialog(options);
        AppUtils.sendTrackingEvent(getString(2131755136), getString(2131755137), getString(2131755292));
    }

    /**
     * Its button carries action 201, which opens CompleteRegistrationActivity.
     */
    public void showSuccessDialog(){
        DialogOptions options = new DialogOptions();
        options.background = 2131099677;
        options.showToolbar = true;
        options.toolbarTitle = 2131756082;
        options.toolbarColor = 2131099734;
        options.image = 2131230982;
        options.title = 2131755584;
        options.primaryButtonStyle = 3;
        options.primaryButtonText = 2131755342;
        options.primaryButtonAction = 201;
        showDialog(options);
        AppUtils.sendTrackingEvent(getString(2131755187), getString(2131755188), getString(2131755292));
    }


    /**
     * Each call adds a new MessageFragment on top of what the container already holds;
     * commitAllowingStateLoss lets it run even after state is saved, at the cost of losing the
     * transaction on recreation.
     */
    public final void showDialog(DialogOptions options){
        Fragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putSerializable("MULTI_EXTRA", options);
        fragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, fragment, DualButtonFragment.className);
        ft.commitAllowingStateLoss();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 33333) {

            if (resultCode == RESULT_OK) {
                try {
                    // A null intent or response throws here and lands in the outer catch, which
                    // ends in the third error dialog.
                    CieResponse response = (CieResponse) data.getSerializableExtra("CIE_RESPONSE_EXTRA");

                    // Each status is compared with the first element of its
                    // CieConstants.ApduStatus array: invalid or generic PIN gives the retry
                    // dialog, locked PIN the second, tag lost its own dialog, and anything else
                    // the third.
                    if(response.isError) {
                        String errorCode = response.errorCode;

                        if (errorCode != null && errorCode.equals(CieConstants.ApduStatus.invalidPin[0]) || errorCode.equals(CieConstants.ApduStatus.genericErrorPin[0])){
                            showRetryDialog();
                        } else if (errorCode.equals(CieConstants.ApduStatus.lockedPin[0])) {
                            showSecondErrorDialog();
                        } else if (errorCode.equals(CieConstants.ApduStatus.tagLost[0])) {
                            showTagLostDialog();
                        } else
                            showThirdErrorDialog();
                        return;
                    }

                    final String signature = response.signature;
                    final X509Certificate cieCert = response.certificate;

                    try {
                        // Only CertificateExpiredException is caught here; any other exception
                        // from this check reaches the outer catch and the third error dialog.
                        cieCert.checkValidity();
                    } catch (CertificateExpiredException certEx) {
                        String expired = "" + certEx;
                        showFirstErrorDialog();
                        return;
                    }

                    try {
                        // Tax code is the subject CN up to the first '/', so a CN of "X/Y" yields
                        // "X"; a CN without '/' is taken whole.
                        String author = (String) PrincipalUtil.getSubjectX509Principal(cieCert).getValues(X509Name.CN).get(0);
                        String taxCode = author.split("/")[0];
                        // DER bytes of the certificate, Base64-encoded with NO_WRAP so the stored
                        // string is one line.
                        byte[] encodedCert = Base64.encode(cieCert.getEncoded(), Base64.NO_WRAP);
                        String encodedUserCertificate = new String(encodedCert);

                        MRTDDataHelper mrtdDataHelper = new MRTDDataHelper(getApplicationContext());
                        mrtdDataHelper.setCIESignature(signature);
                        mrtdDataHelper.setX509Certificate(encodedUserCertificate);

                        PosteIDDataHelper posteIdDataHelper = new PosteIDDataHelper(getApplicationContext());
                        posteIdDataHelper.setCf(taxCode);

                        // Success is shown only after both helpers have stored their values.
                        showSuccessDialog();
                        return;
                    } catch (Exception e) {
                        String exception = "" + e;
                        showThirdErrorDialog();
                        return;
                    }

                } catch (Exception e) {
                    // After the message is passed to AppLog, control falls through to the third
                    // error dialog below.
                    AppLog.newBuilder("").append(e.getLocalizedMessage()).toString();
                }

                showThirdErrorDialog();

            } else if (resultCode == 100) {

                // Result code 100 from the reader counts as a failure.
                showThirdErrorDialog();
            } else if (resultCode == RESULT_CANCELED) {


                // Cancelling the reader returns to StartRegistrationActivity and closes this flow;
                // other result codes do nothing.
                Intent intent = new Intent(this, StartRegistrationActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
}
