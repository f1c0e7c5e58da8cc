package sybevel.posteapp.appposteid.mrtd.chipandpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sybevel.posteapp.appposteid.mrtd.RegistrationEntry.idle;
import static sybevel.posteapp.appposteid.mrtd.RegistrationEntry.message;
import static sybevel.posteapp.appposteid.mrtd.RegistrationEntry.next;
import static sybevel.posteapp.appposteid.mrtd.RegistrationEntry.options;
import static sybevel.posteapp.appposteid.mrtd.RegistrationEntry.returnResult;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import app.cie.model.CieResponse;
import app.eid.enrollment.CieInfoFragment;
import app.eid.enrollment.ServicesMenuFragment;
import app.ui.pin.PinEntryFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.nfc.CieChip;
import host.nfc.ShadowCieIsoDep;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import it.sybevel.mobile.mrtd.MRTDConsts;
import sybevel.posteapp.appposteid.mrtd.NFCReaderCIEAct;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.RegistrationEntry;
import sybevel.posteapp.appposteid.mrtd.StartRegistrationActivity;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * J31: registration with the ID card and its PIN, from the registration menu (CIE card, "with
 * PIN") through the PIN entry to the chip read against the card stand-in. The reader's terminal key
 * has no private exponent in the source, so the read stops at the card's challenge with the
 * reader's own error, which ChipAndPinAct shows as its generic error; a card taken away shows the
 * tag-lost screen, and a cancelled read goes back to the registration menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class,
        ShadowCieIsoDep.class})
public class ChipAndPinFlowTest {

    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        // a phone with NFC, switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    ChipAndPinAct chipAndPin;

    /** Registration menu -> CIE -> with PIN -> start dialog -> PIN typed: the reader screen waits for the card. */
    NFCReaderCIEAct enterPin(String pin) throws Exception {
        StartRegistrationActivity registration = RegistrationEntry.open();
        ServicesMenuFragment menu = (ServicesMenuFragment) registration.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        menu.cieCard.performClick();
        idle();
        CieInfoFragment info = (CieInfoFragment) registration.getSupportFragmentManager().findFragmentByTag(CieInfoFragment.TAG);
        info.pinCard.performClick();
        assertTrue(registration.isFinishing());
        assertEquals(MRTDConsts.TypeOfDocs.CIE_PIN.toString(), new PosteIDDataHelper(registration).getDocType());

        chipAndPin = next(registration, ChipAndPinAct.class);
        message(chipAndPin).primaryButton.performClick();
        idle();
        PinEntryFragment entry = null;
        for (androidx.fragment.app.Fragment f : chipAndPin.getSupportFragmentManager().getFragments()) {
            if (f instanceof PinEntryFragment) entry = (PinEntryFragment) f;
        }
        assertNotNull("no PIN entry", entry);
        assertFalse("continue is off without a PIN", entry.continueButton.isEnabled());
        entry.pinField.setText(pin);
        assertTrue(entry.continueButton.isEnabled());
        entry.continueButton.performClick();

        NFCReaderCIEAct reader = next(chipAndPin, NFCReaderCIEAct.class);
        assertEquals(pin, reader.getPin());
        assertTrue("the reader waits for a card", shadowOf(NfcAdapter.getDefaultAdapter(reader)).isInReaderMode());
        return reader;
    }

    static void read(NFCReaderCIEAct reader, CieChip card) throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(reader)).dispatchTagDiscovered(card.tag());
        RegistrationEntry.waitFor(reader::isFinishing);
    }

    @Test
    public void readStopsAtTheMissingTerminalKeyWithTheGenericError() throws Exception {
        NFCReaderCIEAct reader = enterPin("12345678");
        CieChip card = new CieChip("123456789012");
        read(reader, card);

        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        CieResponse response = (CieResponse) shadowOf(reader).getResultIntent().getSerializableExtra("CIE_RESPONSE_EXTRA");
        assertTrue(response.isError);
        assertNull(response.errorCode);
        assertEquals("123456789012", response.serviceId);
        // the secure session was set up: the last command was the card's challenge (0x84), the
        // external authentication that needs the terminal key (0x82) never went out
        assertEquals(Integer.valueOf(0x84), card.instructions.get(card.instructions.size() - 1));

        returnResult(chipAndPin, reader);
        assertEquals(2131756079, options(message(chipAndPin)).title);
        message(chipAndPin).primaryButton.performClick();
        assertTrue(chipAndPin.isFinishing());
    }

    @Test
    public void cardTakenAwayShowsTagLostAndCancelReturnsToTheMenu() throws Exception {
        NFCReaderCIEAct reader = enterPin("12345678");
        CieChip card = new CieChip("123456789012");
        card.remove();
        read(reader, card);
        returnResult(chipAndPin, reader);
        assertEquals(2131756083, options(message(chipAndPin)).title);

        reader = enterPin("12345678");
        message(reader).primaryButton.performClick();
        returnResult(chipAndPin, reader);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
        assertTrue(chipAndPin.isFinishing());
        assertEquals(StartRegistrationActivity.class.getName(),
                shadowOf(chipAndPin).getNextStartedActivity().getComponent().getClassName());
    }
}
