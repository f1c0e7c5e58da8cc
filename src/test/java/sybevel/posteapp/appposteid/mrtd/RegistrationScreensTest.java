package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import app.eid.enrollment.ServicesMenuFragment;
import app.ui.dialog.DialogOptions;
import app.ui.dialog.DualButtonFragment;
import app.ui.dialog.MessageFragment;
import sybevel.posteapp.appposteid.mrtd.chipandpin.ChipAndPinAct;

/**
 * The registration screens of the mrtd area start and show their first step (J29-J31, J36).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationScreensTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRegistrationShowsTheMethodMenu() {
        StartRegistrationActivity act = Robolectric.buildActivity(StartRegistrationActivity.class).setup().get();
        idle();
        Fragment menu = act.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        assertNotNull(menu);
        assertEquals(StartRegistrationMainActivity.ViewState.CARDS_OPENED, act.viewState);
    }

    @Test
    public void nfcReaderWithMrzShowsTheScanningScreen() {
        Intent intent = new Intent().putExtra("BUNDLE_MRZ_INPUT",
                "P<ITAROSSI<<MARIO<<<<<<<<<<<<<<<<<<<<<<<<<<<YA12345676ITA8001014M3001019<<<<<<<<<<<<<<00");
        NFCReaderAct act = Robolectric.buildActivity(NFCReaderAct.class, intent).setup().get();
        idle();
        assertNotNull(act.mrzInput);
        assertEquals("YA1234567", act.mrzInput.get(0));
        assertEquals(NFCReaderAct.ScanState.IN_SCANNING, act.scanState);
        Fragment screen = act.getSupportFragmentManager().findFragmentByTag(DualButtonFragment.className);
        assertTrue(screen instanceof MessageFragment);
        DialogOptions options = (DialogOptions) screen.getArguments().getSerializable("MULTI_EXTRA");
        assertEquals(-1, options.primaryButtonAction);
    }

    @Test
    public void chipAndPinShowsTheRetryDialogOnAWrongPin() throws Exception {
        ChipAndPinAct act = Robolectric.buildActivity(ChipAndPinAct.class).setup().get();
        idle();
        CieResponse response = new CieResponse(null, null, null, null, null);
        response.isError = true;
        response.errorCode = CieConstants.ApduStatus.invalidPin[0];
        act.onActivityResult(33333, Activity.RESULT_OK, new Intent().putExtra("CIE_RESPONSE_EXTRA", response));
        idle();
        MessageFragment last = null;
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) last = (MessageFragment) f;
        }
        assertNotNull(last);
        DialogOptions options = (DialogOptions) last.getArguments().getSerializable("MULTI_EXTRA");
        assertEquals(200, options.primaryButtonAction);
        assertEquals(111, options.secondaryButtonAction);
    }
}
