/*
 * Builds ChipAndPinAct alone and calls its onActivityResult with a CieResponse marked as an error
 * with the invalid-PIN status, as the card reader would report it. The test then checks the dialog
 * options of the last MessageFragment on screen.
 */
package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cie.model.CieResponse;
import app.cie.nfc.CieConstants;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.MessageFragment;
import sybevel.posteapp.appposteid.mrtd.chipandpin.ChipAndPinAct;

/**
 * A wrong PIN reported by the card reader shows ChipAndPinAct's retry dialog (a real read
 * stops before the PIN check, at the terminal key the source lacks, see ChipAndPinFlowTest).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationScreensTest {

    /**
     * Runs the main looper until idle, so posted fragment transactions take effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chipAndPinShowsTheRetryDialogOnAWrongPin() throws Exception {
        ChipAndPinAct act = Robolectric.buildActivity(ChipAndPinAct.class).setup().get();
        idle();
        // Every field left null; only the error flag and code matter here.
        CieResponse response = new CieResponse(null, null, null, null, null);
        response.isError = true;
        // The first entry of the invalid-PIN status table is reported as the error code.
        response.errorCode = CieConstants.ApduStatus.invalidPin[0];
        // The request code and extra key are the ones the activity reads for a card result.
        act.onActivityResult(33333, Activity.RESULT_OK, new Intent().putExtra("CIE_RESPONSE_EXTRA", response));
        idle();
        MessageFragment last = null;
        // Several fragments may be present; the last MessageFragment added is the one on top.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) last = (MessageFragment) f;
        }
        assertNotNull(last);
        // The options are read from the fragment's arguments under "MULTI_EXTRA".
        DialogOptions options = (DialogOptions) last.getArguments().getSerializable("MULTI_EXTRA");
        assertEquals(200, options.primaryButtonAction);
        assertEquals(111, options.secondaryButtonAction);
    }
}
