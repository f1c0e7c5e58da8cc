/*
 * End-to-end tests of registration with the CIE and its PIN, driven through real screens in
 * Robolectric. enterPin walks from login through the CIE menu, ChipAndPinAct and the PIN entry to
 * NFCReaderCIEAct in reader mode, and keeps ChipAndPinAct in the chipAndPin field. The reader is
 * then either shown a CieChip tag (read) or handed a CieCard that this class signs itself
 * (cardSigns). returnResult passes the reader's result back to chipAndPin, whose dialog the tests
 * inspect. complete continues into CompleteRegistrationActivity. enterPin must run before
 * returnResult or complete, since both act on the screen it stored.
 */
package sybevel.posteapp.appposteid.mrtd.chipandpin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sybevel.posteapp.appposteid.mrtd.RegistrationSteps.options;
import static sybevel.posteapp.appposteid.mrtd.RegistrationSteps.returnResult;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.idle;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.start;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.topMessage;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.cie.model.CieCard;
import app.cie.model.CieResponse;
import app.eid.enrollment.CieInfoFragment;
import app.eid.enrollment.ServicesMenuFragment;
import app.ui.pin.PinEntryFragment;
import app.util.AppUtils;
import backend.standin.BackendStandIn;
import backend.standin.EidStandIn;
import backend.standin.Jose;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import app.device.CieChip;
import app.device.IsoDepChipShadow;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import it.sybevel.mobile.mrtd.MRTDConsts;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.CompleteRegistrationActivity;
import sybevel.posteapp.appposteid.mrtd.NFCReaderCIEAct;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest;
import sybevel.posteapp.appposteid.mrtd.StartRegistrationActivity;
import sybevel.posteapp.appposteid.webview.WebViewAct;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * Registration with the ID card and its PIN, from the registration menu (CIE card, "with
 * PIN") through the PIN entry to the chip read against the card stand-in. The reader's terminal key
 * has no private exponent in the source, so the read stops at the card's challenge with the
 * reader's own error, which ChipAndPinAct shows as its generic error; a card taken away shows the
 * tag-lost screen, and a cancelled read goes back to the registration menu.
 * The upload with EidRegistration: a read that the card signed (the test plays the part past the missing
 * key: the card's certificate and its signature of the reader's hash) passes the certificate checks
 * and completes through init, the chip upload and submit; an expired certificate and a signature
 * that is not the card's are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class,
        IsoDepChipShadow.class})
public class ChipAndPinFlowTest {

    // Started fresh in setUp and stopped in tearDown. Tests read its enrolments and registered set
    // after an upload.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        // Same order as the start-registration tests: boot the host, start the backend, clear app
        // state, then NFC present and on.
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        StartRegistrationFlowTest.nfc(true, true);
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after every test so enrolments from one test never show up in another.
        backend.stop();
    }

    // Replaced on every enterPin call. After a second enterPin in the same test, returnResult and
    // complete work on the new screen.
    ChipAndPinAct chipAndPin;

    /** Registration menu -> CIE -> with PIN -> start dialog -> PIN typed: the reader screen waits for the card. */
    NFCReaderCIEAct enterPin(String pin) throws Exception {
        // a new start of the app: the dialogs of the screens before are gone
        ShadowDialog.reset();
        // Reuses the shared path from the launcher to the registration menu.
        StartRegistrationActivity registration = StartRegistrationFlowTest.openFromLogin();
        ServicesMenuFragment menu = (ServicesMenuFragment) registration.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        menu.cieCard.performClick();
        idle();
        CieInfoFragment info = (CieInfoFragment) registration.getSupportFragmentManager().findFragmentByTag(CieInfoFragment.TAG);
        info.pinCard.performClick();
        // Choosing the PIN card closes the registration screen and stores the CIE_PIN type before
        // ChipAndPinAct opens.
        assertTrue(registration.isFinishing());
        assertEquals(MRTDConsts.TypeOfDocs.CIE_PIN.toString(), new PosteIDDataHelper(registration).getDocType());

        chipAndPin = start(registration, ChipAndPinAct.class);
        // The primary button of ChipAndPinAct's start dialog brings up the PIN entry.
        topMessage(chipAndPin).primaryButton.performClick();
        idle();
        PinEntryFragment entry = null;
        // The PIN entry is found by type, keeping the last one in the fragment list.
        for (androidx.fragment.app.Fragment f : chipAndPin.getSupportFragmentManager().getFragments()) {
            if (f instanceof PinEntryFragment) entry = (PinEntryFragment) f;
        }
        assertNotNull("no PIN entry", entry);
        assertFalse("continue is off without a PIN", entry.continueButton.isEnabled());
        entry.pinField.setText(pin);
        // Typing the PIN is enough to switch continue on.
        assertTrue(entry.continueButton.isEnabled());
        assertEquals("Continua", entry.continueButton.getText().toString());
        entry.continueButton.performClick();

        NFCReaderCIEAct reader = start(chipAndPin, NFCReaderCIEAct.class);
        assertEquals(pin, reader.getPin());
        // The reader screen gets the typed PIN and puts the adapter in reader mode before any tag
        // arrives.
        assertTrue("the reader waits for a card", shadowOf(NfcAdapter.getDefaultAdapter(reader)).isInReaderMode());
        assertTrue(topMessage(reader).subtitleView.getText().toString().startsWith("Appoggia il documento"));
        assertEquals("Annulla", topMessage(reader).primaryButton.getText().toString());
        return reader;
    }

    static void read(NFCReaderCIEAct reader, CieChip card) throws Exception {
        // The CieChip's tag is dispatched as a discovered tag. The wait lasts until the reader
        // finishes; waitFor does not fail on timeout, so the callers' assertions catch a reader
        // that never ends.
        shadowOf(NfcAdapter.getDefaultAdapter(reader)).dispatchTagDiscovered(card.tag());
        StartRegistrationFlowTest.waitFor(reader::isFinishing);
    }

    @Test
    public void readStopsAtTheMissingTerminalKeyWithTheGenericError() throws Exception {
        NFCReaderCIEAct reader = enterPin("12345678");
        CieChip card = new CieChip("123456789012");
        // The card number given to CieChip comes back as the response's serviceId below.
        read(reader, card);

        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        CieResponse response = (CieResponse) shadowOf(reader).getResultIntent().getSerializableExtra("CIE_RESPONSE_EXTRA");
        assertTrue(response.isError);
        // The response is flagged as an error but carries no code.
        assertNull(response.errorCode);
        assertEquals("123456789012", response.serviceId);
        // the secure session was set up: the last command was the card's challenge (0x84), the
        // external authentication that needs the terminal key (0x82) never went out
        assertEquals(Integer.valueOf(0x84), card.instructions.get(card.instructions.size() - 1));

        // Hands the reader's result to ChipAndPinAct; the dialog shown is then compared by its
        // title resource id.
        returnResult(chipAndPin, reader);
        assertEquals(2131756079, options(topMessage(chipAndPin)).title);
        topMessage(chipAndPin).primaryButton.performClick();
        // The dialog's primary button ends the PIN flow.
        assertTrue(chipAndPin.isFinishing());
    }

    @Test
    public void cardTakenAwayShowsTagLostAndCancelReturnsToTheMenu() throws Exception {
        NFCReaderCIEAct reader = enterPin("12345678");
        CieChip card = new CieChip("123456789012");
        // Removed before the read, so the reader loses the tag mid-read.
        card.remove();
        read(reader, card);
        returnResult(chipAndPin, reader);
        assertEquals(2131756083, options(topMessage(chipAndPin)).title);

        // A new enterPin rebuilds the whole path and replaces chipAndPin, so the cancel case is
        // tested on a new screen.
        reader = enterPin("12345678");
        topMessage(reader).primaryButton.performClick();
        returnResult(chipAndPin, reader);
        // The reader's cancel button returns RESULT_CANCELED, which sends ChipAndPinAct back to
        // the registration start.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
        assertTrue(chipAndPin.isFinishing());
        assertEquals(StartRegistrationActivity.class.getName(),
                shadowOf(chipAndPin).getNextStartedActivity().getComponent().getClassName());
    }

    // Subject common name of the card certificates. The part before the slash is what
    // PosteIDDataHelper returns as the fiscal code after a signed read.
    static final String CN = "RSSMRA80A01H501U/7430035000002447";
    // One day in milliseconds, 86,400,000. The long literal keeps products such as 365 * DAY =
    // 31,536,000,000 from overflowing int.
    static final long DAY = 24L * 3600 * 1000;

    // Builds a self-signed certificate: issuer and subject are the same name, and it is signed
    // with the private key of the pair it carries. Validity offsets are in milliseconds from now,
    // so (-DAY, 365 * DAY) runs from a day ago to a year ahead and (-730 * DAY, -365 * DAY) ended
    // a year ago. The serial comes from nanoTime so each call gets a new one.
    static X509Certificate certificate(KeyPair key, long notBefore, long notAfter) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        X500Principal name = new X500Principal("CN=" + CN + ", O=Ministero dell'Interno, C=IT");
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        gen.setNotBefore(new Date(System.currentTimeMillis() + notBefore));
        gen.setNotAfter(new Date(System.currentTimeMillis() + notAfter));
        gen.setPublicKey(key.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen.generate(key.getPrivate());
    }

    /** The end of a read with the terminal key in place: the card signs the reader's hash with signer. */
    static void cardSigns(NFCReaderCIEAct reader, KeyPair signer, X509Certificate cert) throws Exception {
        // With the private key in ENCRYPT_MODE, SunJCE's RSA pads the given bytes as a PKCS#1 v1.5
        // signature block without hashing them again, the way the card signs a hash.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        rsa.init(Cipher.ENCRYPT_MODE, signer.getPrivate());
        CieCard card = new CieCard();
        card.certificate = cert.getEncoded();
        // The hex that the reader exposes through getErrorCode is taken as the hash to sign; the
        // signature is stored back as hex.
        card.signedHash = AppUtils.toHexString(rsa.doFinal(AppUtils.hexToBytes(reader.getErrorCode())));
        card.serviceId = "123456789012";
        // onCardRead is called directly in place of a chip read, and the reader finishes with the
        // card's data as its result.
        reader.onCardRead(card);
        StartRegistrationFlowTest.waitFor(reader::isFinishing);
    }

    /** Success dialog -> complete registration -> "complete" (5401): the upload chain of EidRegistration. */
    CompleteRegistrationActivity complete() throws Exception {
        // Title of the success dialog. Its primary action 201 opens CompleteRegistrationActivity.
        assertEquals(2131755584, options(topMessage(chipAndPin)).title);
        StartRegistrationFlowTest.pressPrimary(chipAndPin, 201);
        CompleteRegistrationActivity complete = start(chipAndPin, CompleteRegistrationActivity.class);
        assertEquals(5401, topMessage(complete).secondaryButtonAction);
        topMessage(complete).secondaryButton.performClick();
        // Either outcome ends the wait: a started page when the upload chain succeeds, or a
        // controller result when a step refuses it. peekNextStartedActivity keeps the intent for
        // the caller.
        StartRegistrationFlowTest.waitFor(() -> shadowOf(complete).peekNextStartedActivity() != null || complete.controller.lastResult != null);
        return complete;
    }

    @Test
    public void signedReadCompletesThroughTheChipUploadAndSubmit() throws Exception {
        NFCReaderCIEAct reader = enterPin("12345678");
        KeyPair key = Jose.newRsaKeyPair();
        // The certificate carries the same key that signs, and is valid from a day ago for a year.
        cardSigns(reader, key, certificate(key, -DAY, 365 * DAY));
        returnResult(chipAndPin, reader);
        // The fiscal code stored on return is the part of CN before the slash.
        assertEquals("RSSMRA80A01H501U", new PosteIDDataHelper(chipAndPin).getCf());

        CompleteRegistrationActivity complete = complete();
        Intent web = shadowOf(complete).getNextStartedActivity();
        assertNotNull("no identification page: " + (complete.controller.lastResult == null ? "" : complete.controller.lastResult.message), web);
        assertEquals(WebViewAct.class.getName(), web.getComponent().getClassName());
        // The first enrolment the backend recorded is for this run; its encrypted id forms the
        // identification page path.
        EidStandIn.Enrolment e = backend.eid.enrolments.get(0);
        assertEquals("CIE-PIN", e.docType);
        assertEquals("/jod-portal/eid/identification/" + e.cidEnc, web.getStringExtra("URL_EXTRA_PATH"));
        assertTrue(backend.eid.registered.contains("RSSMRA80A01H501U"));
    }

    @Test
    public void expiredCertificateAndForeignSignatureAreRefused() throws Exception {
        NFCReaderCIEAct reader = enterPin("12345678");
        KeyPair key = Jose.newRsaKeyPair();
        // An expired certificate is refused as soon as the result reaches ChipAndPinAct, before
        // any upload.
        cardSigns(reader, key, certificate(key, -730 * DAY, -365 * DAY));
        returnResult(chipAndPin, reader);
        assertEquals(2131756078, options(topMessage(chipAndPin)).title);

        reader = enterPin("12345678");
        // The certificate holds key's public key, but the hash is signed with a different new
        // pair. This gets past ChipAndPinAct and is refused only during the upload chain, as
        // ERR-173 with nothing registered.
        cardSigns(reader, Jose.newRsaKeyPair(), certificate(key, -DAY, 365 * DAY));
        returnResult(chipAndPin, reader);
        CompleteRegistrationActivity complete = complete();
        assertEquals("ERR-173", complete.controller.lastResult.code);
        assertEquals(R.string.pid_creation_error_title, options(topMessage(complete)).title);
        assertTrue(backend.eid.registered.isEmpty());
    }
}
