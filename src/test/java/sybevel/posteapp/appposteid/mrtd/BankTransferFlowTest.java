/*
 * Tests, in Robolectric, the whole identification by bank transfer, from the registration menu to
 * the upload. File-backed camera, media recorder and video view shadows feed prepared images to
 * the capture screens. setUp grants the camera and audio permissions and points the camera at a
 * tax-code card. Each step starts the next screen from the one before with start, drives it and
 * returns its result to the flow through returnResult, so the flow's step counter and stored data
 * advance as they would on a device. videoAndSelfie groups the video, its review and the selfie.
 * The test ends by checking that the enrolment, tax code, document type and transfer code the
 * backend recorded match what the app collected.
 */
package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sybevel.posteapp.appposteid.mrtd.RegistrationSteps.returnResult;
import static sybevel.posteapp.appposteid.mrtd.RegistrationSteps.takePhoto;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.idle;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.pressPrimary;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.start;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.topMessage;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.device.FileCamera;
import app.device.FileCameraShadow;
import app.device.FileMediaRecorderShadow;
import app.device.FileVideoViewShadow;
import app.eid.enrollment.InsertDataTSFragment;
import app.eid.enrollment.ServiceMenuFragment;
import app.eid.enrollment.ServicesMenuFragment;
import app.eid.enrollment.ShareFragment;
import backend.standin.BackendStandIn;
import backend.standin.EidStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowFaceDetector;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import it.sybevel.mobile.mrtd.FrameShotActivity;
import it.sybevel.mobile.mrtd.MRTDConsts;
import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.facedetection.FaceDetectionActivity;
import it.sybevel.mobile.mrtd.videorecorder.VideoRecorderActivity;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.barcode.BarcodeScannerActivity;
import sybevel.posteapp.appposteid.mrtd.facedetection.BTFaceDetectionAct;
import sybevel.posteapp.appposteid.mrtd.others.BT2021StartOtherDocsActivity;
import sybevel.posteapp.appposteid.mrtd.videorecorder.BTVideoRecorderAct;
import sybevel.posteapp.appposteid.mrtd.videorecorder.VideoPlayerActivity;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * Identification, uploaded with BonificoUploader, by bank transfer from the registration menu's
 * "other ways" card. A passport card (one photo), name, the liveness video with the 4-digit code,
 * the selfie, then the other documents of a non-resident (residence photo, health card with its
 * barcode and data), and the completion: init, the card service upload, the bank-transfer upload
 * with the code (a server error first: the error dialog, then a new try); the cid is offered for
 * sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h800dp", shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class,
        ShadowFirebaseInstanceId.class, FileCameraShadow.class, FileMediaRecorderShadow.class, FileVideoViewShadow.class,
        ShadowFaceDetector.class})
public class BankTransferFlowTest {

    // Tax code that the camera shows on the card and that the backend enrolment must carry.
    static final String CF = "RSSMRA80A01H501U";

    // Fresh for each test; it records the enrolments and the transfer codes the assertions read.
    BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        WelcomeActTest.clearAppState();
        StartRegistrationFlowTest.nfc(true, true);
        // Granted up front, so the camera and recorder screens start without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Declares the device has a camera, so the capture screens can run.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The prepared images show a card bearing CF until a step switches them.
        RegistrationSteps.cameraSeesTaxCodeCard(CF);
    }

    @After
    public void tearDown() throws Exception {
        // System properties are process-wide, so this one is cleared to keep one test's camera
        // set-up from reaching the next.
        System.clearProperty(FileCamera.SETTING);
        backend.stop();
    }

    /** The video with the code read aloud, its review, then the selfie; the recorder hands back RESULT_OK. */
    static void videoAndSelfie(BTVideoRecorderAct video) throws Exception {
        // From here on, the camera frames show a face, which both the recording and the face
        // detection read.
        RunImages.showCamera(RunImages.face());
        topMessage(video).primaryButton.performClick();
        idle();
        VideoRecorderActivity recorder = start(video, VideoRecorderActivity.class);
        // The recorder cannot capture until its preview surfaces are reported as ready.
        FileCamera.surfacesReady(recorder.getWindow().getDecorView());
        recorder.countdownButton.performClick();
        // Advances the main looper's clock by twelve seconds, so the countdown and the timed
        // recording finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Hands the recorder's result back to the video screen, which then starts the player.
        returnResult(video, recorder);
        VideoPlayerActivity player = start(video, VideoPlayerActivity.class);
        player.playButton.performClick();
        // Advances the clock again so playback can end and the confirm button takes effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        player.confirmButton.performClick();
        idle();
        returnResult(video, player);

        BTFaceDetectionAct selfie = start(video, BTFaceDetectionAct.class);
        selfie.findViewById(R.id.button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        FaceDetectionActivity camera = start(selfie, FaceDetectionActivity.class);
        FileCamera.surfacesReady(camera.getWindow().getDecorView());
        // the user holds still: the window is drawn as the frames come, until the face has stayed
        // centred long enough (the screen counts draws in real time)
        long end = System.currentTimeMillis() + 30000;
        // Stops as soon as a capture path is set, or after thirty real seconds; the short sleep
        // lets real time pass between draws, since the screen counts them in real time.
        while (camera.capturedFilePath == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            FileCamera.refresh(camera.getWindow().getDecorView());
            Thread.sleep(30);
        }
        assertNotNull("no selfie taken", camera.capturedFilePath);
        camera.acceptButton.performClick();
        // Results are returned innermost first: the camera to the selfie screen, then the selfie
        // screen to the video screen.
        returnResult(selfie, camera);
        returnResult(video, selfie);
    }

    @Test
    public void passportCardNonResidentWithHealthCardUploadsWithTheTransferCode() throws Exception {
        StartRegistrationActivity registration = StartRegistrationFlowTest.openFromLogin();
        ServicesMenuFragment menu = (ServicesMenuFragment) registration.getSupportFragmentManager().findFragmentByTag(ServicesMenuFragment.TAG);
        // The help card is the menu's entry to the bank-transfer route.
        menu.helpCard.performClick();
        // The click starts the choice screen asynchronously, so the test waits for the intent
        // before starting it.
        waitFor(() -> shadowOf(registration).peekNextStartedActivity() != null);
        StartBankTransferActivity choice = start(registration, StartBankTransferActivity.class);
        pressPrimary(choice, 87);
        ((ServiceMenuFragment) choice.getSupportFragmentManager().findFragmentByTag(ServiceMenuFragment.TAG)).firstCard.performClick();
        idle();
        // Choosing the first card records the passport card as the document type.
        assertEquals(MRTDConsts.TypeOfDocs.PE_CART.toString(), new PosteIDDataHelper(choice).getDocType());
        assertTrue(topMessage(choice).subtitleView.getText().toString().startsWith("Ora fotograferai questo documento"));
        pressPrimary(choice, 88);
        // The choice screen finishes once it hands over to the flow.
        assertTrue(choice.isFinishing());

        // 1: the passport card (one side only), 3: name and surname
        BankTransferFlowActivity flow = start(choice, BankTransferFlowActivity.class);
        FrameShotActivity document = start(flow, FrameShotActivity.class);
        takePhoto(document);
        returnResult(flow, document);
        // A single photo moves the flow straight to step 3.
        assertEquals(3, flow.flowStep);
        InsertNomeCognomeFragment name = (InsertNomeCognomeFragment) flow.getSupportFragmentManager().findFragmentByTag(InsertNomeCognomeFragment.TAG);
        name.insertNomePET.setText("Mario");
        name.insertCognomePET.setText("Rossi");
        name.insertDataContinueBT.performClick();
        idle();

        // 4: the video shows the transfer code, then the selfie
        String code = new PosteIDDataHelper(flow).getFourDigitNumber();
        // Four digits with no leading zero, for example "4071"; a mismatch prints the actual code.
        assertTrue(code, code.matches("[1-9]\\d{3}"));
        BTVideoRecorderAct video = start(flow, BTVideoRecorderAct.class);
        // The code and the name joined with one space reach the recorder as extras, so it can show
        // them during the video.
        assertEquals(code, video.getIntent().getStringExtra("VIDEO_RECORDER_FOUR_DIGIT_NUMBER"));
        assertEquals("Mario Rossi", video.getIntent().getStringExtra("VIDEO_RECORDER_NAME_SURNAME"));
        videoAndSelfie(video);
        returnResult(flow, video);
        // Exactly one video is stored after the video screen returns.
        assertEquals(1, new PosteIDDataHelper(flow).getVideos().length);

        // 5: other documents of a non-resident: residence, then the health card
        RegistrationSteps.cameraSeesTaxCodeCard(CF);
        BT2021StartOtherDocsActivity docs = start(flow, BT2021StartOtherDocsActivity.class);
        docs.findViewById(R.id.common_id).performClick();
        idle();
        pressPrimary(docs, 9001);
        FrameShotActivity residence = start(docs, FrameShotActivity.class);
        takePhoto(residence);
        returnResult(docs, residence);
        docs.findViewById(R.id.fragment_document_selection_health_card).performClick();
        idle();
        // The health card choice shows a dialog; its neutral button leads to the photo.
        pressPrimary(docs, 9000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        FrameShotActivity card = start(docs, FrameShotActivity.class);
        takePhoto(card);
        returnResult(docs, card);
        BarcodeScannerActivity scanner = RegistrationSteps.startScanner(docs);
        RegistrationSteps.scan(scanner);
        returnResult(docs, scanner);
        returnResult(flow, docs);
        // The tax code read from the barcode is the one stored for the registration.
        assertEquals(CF, new MRTDDataHelper(flow).getCodFiscale());

        // 6: the health card's data
        RecuperoInfoTSAct cardData = start(flow, RecuperoInfoTSAct.class);
        InsertDataTSFragment form = (InsertDataTSFragment) cardData.getSupportFragmentManager().findFragmentByTag(InsertDataTSFragment.TAG);
        // An expiry date and a twenty-digit card number, entered before continuing.
        form.dateEdit.setText("31/12/2030");
        form.numberEdit.setText("80380000123456789012");
        form.continueButton.performClick();
        returnResult(flow, cardData);

        // 10: completion through BonificoUploader; a server error shows the error dialog and the
        // user tries again; "later" (5400) then offers the cid for sharing
        CompleteRegistrationActivity complete = start(flow, CompleteRegistrationActivity.class);
        // Only the next call to the bank-transfer upload path gets a 500, so the first try fails
        // and the retry succeeds.
        backend.failNext("/jod-portal/eid/upload-bonifico", 500);
        pressPrimary(complete, 5400);
        // The upload runs asynchronously; its outcome appears in the controller's last result.
        waitFor(() -> complete.controller.lastResult != null);
        // The code the controller records for the failed upload.
        assertEquals("MRTD_CALL_50", complete.controller.lastResult.code);
        TextView error = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(error.getText().toString().startsWith(complete.getString(R.string.identity_error_message_oops)));
        // The second press sends the upload again, now without the injected error.
        pressPrimary(complete, 5400);
        waitFor(() -> complete.getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG) != null);
        ShareFragment share = (ShareFragment) complete.getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        // On failure, the message carries the controller's last result message to explain why no
        // share screen appeared.
        assertNotNull("no share screen: " + (complete.controller.lastResult == null ? "" : complete.controller.lastResult.message), share);
        // The newest enrolment is the one this test created.
        EidStandIn.Enrolment e = backend.eid.enrolments.get(backend.eid.enrolments.size() - 1);
        assertEquals("PE-CART", e.docType);
        assertEquals(CF, e.cf);
        // The text offered for sharing is exactly the enrolment's cid.
        assertEquals(e.cid, share.shareBody);
        // The backend stored, under that cid, the same code the video showed.
        assertEquals(code, backend.eidSubmit.transferCodes.get(e.cid));
        assertTrue(backend.eid.registered.contains(CF));
    }
}
