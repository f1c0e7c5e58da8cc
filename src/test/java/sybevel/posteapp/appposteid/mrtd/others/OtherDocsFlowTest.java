/*
 * Drives the other-documents step that follows a passport registration's selfie, on a Robolectric
 * device with a 600 by 800 dp screen and a file-backed camera. setUp boots the host, starts the
 * backend, wipes app state, sets the NFC state and has the camera show CF. Each test reaches
 * Start2021OtherDocsActivity through afterTheSelfie, then walks its screens. Each child activity
 * launched by the docs screen is taken with start and its result is handed back with returnResult.
 * After each step the test checks what PosteIDDataHelper reads for the docs screen. tearDown
 * clears the camera's system property and stops the backend, so every test starts fresh.
 */
package sybevel.posteapp.appposteid.mrtd.others;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sybevel.posteapp.appposteid.mrtd.RegistrationSteps.returnResult;
import static sybevel.posteapp.appposteid.mrtd.RegistrationSteps.takePhoto;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.idle;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.pressPrimary;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.start;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.device.FileCamera;
import app.device.FileCameraShadow;
import app.eid.enrollment.InsertDataTSFragment;
import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.CompleteRegistrationActivity;
import sybevel.posteapp.appposteid.mrtd.InsertCodiceFiscaleFragment;
import sybevel.posteapp.appposteid.mrtd.PosteIDDataHelper;
import sybevel.posteapp.appposteid.mrtd.RecuperoInfoTSAct;
import sybevel.posteapp.appposteid.mrtd.RegistrationSteps;
import sybevel.posteapp.appposteid.mrtd.StartRegistrationActivity;
import sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest;
import sybevel.posteapp.appposteid.mrtd.barcode.BarcodeScannerActivity;
import sybevel.posteapp.appposteid.mrtd.barcode.InsertCodiceFiscaleActivity;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * The other documents after the selfie of a passport registration. A resident with the health
 * card: photo of the card from the camera, its tax-code barcode read by ZXing, the card's number
 * and expiry, then the completion screen; a barcode that is no tax code sends the user to type it.
 * A non-resident: photo of the residence document, then the paper tax code photographed and typed
 * by hand, where a malformed code is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp", shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class,
        ShadowFirebaseInstanceId.class, FileCameraShadow.class})
public class OtherDocsFlowTest {

    // The tax code the camera shows by default and the value each test expects stored. The third
    // test replaces the barcode before the flow starts.
    static final String CF = "RSSMRA80A01H501U";

    // Started anew in each setUp and stopped in tearDown; the tests here read nothing from it
    // directly.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        // Runs before any activity is built, so the passport path below starts with this NFC
        // setting already in place.
        StartRegistrationFlowTest.nfc(true, true);
        // Sets the camera to CF for every test. A test that wants another barcode must call
        // cameraSeesTaxCodeCard again before afterTheSelfie, as the third test does.
        RegistrationSteps.cameraSeesTaxCodeCard(CF);
    }

    @After
    public void tearDown() throws Exception {
        // The camera setting is a JVM-wide system property, so it would carry over into later
        // tests if left set.
        System.clearProperty(FileCamera.SETTING);
        backend.stop();
    }

    /** A passport registration (menu, availability, dialogs), then the screen the selfie step opens. */
    Start2021OtherDocsActivity afterTheSelfie() throws Exception {
        StartRegistrationActivity registration = StartRegistrationFlowTest.openFromLogin();
        StartRegistrationFlowTest.choosePassport(registration);
        // Checks that the passport choice was stored as doc type PE before the other-docs screen
        // is built from the registration's context.
        assertEquals("PE", new PosteIDDataHelper(registration).getDocType());
        // The screen is built directly with setup(), instead of by running the selfie step itself.
        Start2021OtherDocsActivity docs = Robolectric.buildActivity(Start2021OtherDocsActivity.class,
                new Intent(registration, Start2021OtherDocsActivity.class)).setup().get();
        idle();
        return docs;
    }

    /** A resident chooses the health card and photographs it: the barcode scanner opens. */
    BarcodeScannerActivity healthCardPhoto(Start2021OtherDocsActivity docs) throws Exception {
        // The id_made_easy choice comes first and the health-card option after it. The cf document
        // type is checked right after the second click.
        docs.findViewById(R.id.id_made_easy).performClick();
        idle();
        docs.findViewById(R.id.fragment_document_selection_health_card).performClick();
        idle();
        PosteIDDataHelper data = new PosteIDDataHelper(docs);
        // The click alone records TESSERA_SANITARIA as the cf document type, before any photo
        // exists.
        assertEquals(MRTDConsts.TypeOfCFDocs.TESSERA_SANITARIA.name(), data.getCfDocType());
        // Passes 9000 to pressPrimary. The dialog that follows is closed with its neutral button
        // before the camera screen is taken.
        pressPrimary(docs, 9000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        // start takes the camera activity the docs screen launched. Handing its result back stores
        // exactly one cf image.
        FrameShotActivity shot = start(docs, FrameShotActivity.class);
        takePhoto(shot);
        returnResult(docs, shot);
        assertEquals(1, data.getCfImages().length);
        // The scanner is started from the docs screen after the photo, so callers hold it before
        // any scan happens.
        return RegistrationSteps.startScanner(docs);
    }

    @Test
    public void healthCardPhotoBarcodeAndCardData() throws Exception {
        Start2021OtherDocsActivity docs = afterTheSelfie();
        PosteIDDataHelper data = new PosteIDDataHelper(docs);
        BarcodeScannerActivity scanner = healthCardPhoto(docs);
        // Scanning and returning the result stores CF and brings the cf images from one to two.
        RegistrationSteps.scan(scanner);
        returnResult(docs, scanner);
        assertEquals(CF, data.getCf());
        assertEquals(2, data.getCfImages().length);

        RecuperoInfoTSAct card = start(docs, RecuperoInfoTSAct.class);
        InsertDataTSFragment form = (InsertDataTSFragment) card.getSupportFragmentManager().findFragmentByTag(InsertDataTSFragment.TAG);
        // The expiry is set first. The button stays off with 8038000012345678901 (19 digits) and
        // turns on when a trailing 2 makes it 20 digits.
        form.dateEdit.setText("31/12/2030");
        form.numberEdit.setText("8038000012345678901");
        assertFalse("19 digits are not a card number", form.continueButton.isEnabled());
        form.numberEdit.setText("80380000123456789012");
        assertTrue(form.continueButton.isEnabled());
        form.continueButton.performClick();
        // Once the card screen's result is handed back, the docs screen stores the number and
        // date, starts CompleteRegistrationActivity and finishes.
        returnResult(docs, card);

        assertEquals("80380000123456789012", data.getCardNumber());
        assertEquals("31/12/2030", data.getCardExpirationDate());
        assertEquals(CompleteRegistrationActivity.class.getName(), shadowOf(docs).getNextStartedActivity().getComponent().getClassName());
        assertTrue(docs.isFinishing());
    }

    @Test
    public void nonResidentTypesThePaperTaxCodeAndMalformedOnesAreRefused() throws Exception {
        Start2021OtherDocsActivity docs = afterTheSelfie();
        // common_id takes the residence-document path, and this path passes 9001 to pressPrimary
        // instead of 9000.
        docs.findViewById(R.id.common_id).performClick();
        idle();
        pressPrimary(docs, 9001);
        FrameShotActivity residence = start(docs, FrameShotActivity.class);
        takePhoto(residence);
        returnResult(docs, residence);
        PosteIDDataHelper data = new PosteIDDataHelper(docs);
        // One residence image after the first photo; the paper tax code is then chosen on the same
        // screen.
        assertEquals(1, data.getResidencyImages().length);

        docs.findViewById(R.id.fragment_document_selection_cf_card_paper).performClick();
        idle();
        pressPrimary(docs, 9000);
        FrameShotActivity shot = start(docs, FrameShotActivity.class);
        takePhoto(shot);
        returnResult(docs, shot);

        InsertCodiceFiscaleActivity manual = start(docs, InsertCodiceFiscaleActivity.class);
        InsertCodiceFiscaleFragment form = (InsertCodiceFiscaleFragment) manual.getSupportFragmentManager().findFragmentByTag(InsertCodiceFiscaleFragment.TAG);
        // A 14-character code, two short of CF's 16. It brings up a dialog with cf_error_message
        // and leaves the manual screen open.
        form.insertCFPid.setText("RSSMRA80A01H50");
        form.insertCFContinueBT.performClick();
        idle();
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(manual.getString(R.string.cf_error_message), ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertFalse(manual.isFinishing());

        // The lower-case CF is accepted, and the stored value equals the upper-case CF, so the
        // case is changed on the way to the data.
        form.insertCFPid.setText(CF.toLowerCase());
        form.insertCFContinueBT.performClick();
        returnResult(docs, manual);
        assertEquals(CF, data.getCf());
        assertEquals(CompleteRegistrationActivity.class.getName(), shadowOf(docs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void barcodeThatIsNoTaxCodeAsksForItByHand() throws Exception {
        // A number that is no tax code replaces the camera's barcode before the flow starts, so
        // the scan below cannot fill in the tax code.
        RegistrationSteps.cameraSeesTaxCodeCard("80380000123456");
        Start2021OtherDocsActivity docs = afterTheSelfie();
        BarcodeScannerActivity scanner = healthCardPhoto(docs);
        RegistrationSteps.scan(scanner);
        // Here the scanner itself launches the manual screen, so the result goes back in two hops:
        // from manual to scanner, then from scanner to docs.
        InsertCodiceFiscaleActivity manual = start(scanner, InsertCodiceFiscaleActivity.class);
        InsertCodiceFiscaleFragment form = (InsertCodiceFiscaleFragment) manual.getSupportFragmentManager().findFragmentByTag(InsertCodiceFiscaleFragment.TAG);
        form.insertCFPid.setText(CF);
        form.insertCFContinueBT.performClick();
        returnResult(scanner, manual);
        returnResult(docs, scanner);
        PosteIDDataHelper data = new PosteIDDataHelper(docs);
        assertEquals(CF, data.getCf());
        // Two cf images, as in the barcode path, and the card data screen RecuperoInfoTSAct comes
        // next instead of completion.
        assertEquals(2, data.getCfImages().length);
        assertEquals(RecuperoInfoTSAct.class.getName(), shadowOf(docs).getNextStartedActivity().getComponent().getClassName());
    }
}
