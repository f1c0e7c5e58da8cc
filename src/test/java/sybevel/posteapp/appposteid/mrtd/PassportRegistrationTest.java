/*
 * Each test boots the host device and the test backend, clears stored app state and the cached
 * enrollment handler, enables NFC, grants camera and audio, and builds a passport chip from the
 * same MRZ that the camera shows printed. The helpers scanMrz, readChip, recordVideo, takeSelfie
 * and otherDocuments each take the activity the previous one returned, so tests chain them to
 * reach a later screen. forResult plays the system's part for screens started for a result,
 * driving the child and delivering its result to the parent. tearDown undoes what outlives a test:
 * the backend, the camera system property and the chip in the field.
 */
package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.choosePassport;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.idle;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.openFromLogin;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.pressPrimary;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.start;
import static sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.Surface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.time.Duration;

import org.jmrtd.lds.icao.MRZInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import app.device.DocumentChip;
import app.device.FileCamera;
import app.device.FileCameraShadow;
import app.device.FileMediaRecorderShadow;
import app.device.FileVideoViewShadow;
import app.device.IsoDepChipShadow;
import app.eid.enrollment.PosteIdEnrollmentHandler;
import app.eid.enrollment.ShareFragment;
import app.ui.capture.OneShotCaptureFragment;
import app.ui.capture.TemplatePreviewFragment;
import app.ui.dialog.MessageFragment;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;
import it.sybevel.mobile.mrtd.FrameShotActivity;
import sybevel.posteapp.appposteid.mrtd.barcode.InsertCodiceFiscaleActivity;
import backend.standin.BackendStandIn;
import backend.standin.EidStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowFaceDetector;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import it.sybevel.mobile.mrtd.MRTDDataHelper;
import it.sybevel.mobile.mrtd.facedetection.FaceDetectionActivity;
import it.sybevel.mobile.mrtd.videorecorder.VideoRecorderActivity;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.facedetection.FaceDetectionAct;
import sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor.EditNFCAuthDataAct;
import sybevel.posteapp.appposteid.mrtd.nfcauthdataeditor.EditNFCAuthDataFragment;
import sybevel.posteapp.appposteid.mrtd.others.Start2021OtherDocsActivity;
import sybevel.posteapp.appposteid.mrtd.videorecorder.VideoPlayerActivity;
import sybevel.posteapp.appposteid.mrtd.videorecorder.VideoRecorderAct;
import sybevel.posteapp.appposteid.webview.WebViewAct;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * Registration with a passport made for the run, from the login screen's register button: the MRZ
 * read by the camera (OCR) or typed in, the chip read with BAC, the liveness video recorded and played back,
 * the selfie, then the upload of the encrypted archives to the eID stand-in and the web page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class,
        FileCameraShadow.class, FileMediaRecorderShadow.class, FileVideoViewShadow.class, ShadowFaceDetector.class,
        IsoDepChipShadow.class})
public class PassportRegistrationTest {

    // The two 44-character lines of a passport MRZ; LINE2 begins with the document number
    // YA1234567 and its check digit 6, which the chip's BAC keys are derived from.
    static final String LINE1 = "P<ITADELLAROVERE<<MASSIMILIANO<GIANFRANCESCO";
    static final String LINE2 = "YA12345676ITA8001014M30010194012345678901224";
    // Typed on the tax-code screen, and expected as the enrolment's cf and in the registered set.
    static final String TAX_CODE = "DLLMSM80A01H501U";

    // A fresh backend per test, so each test's enrolments and registered codes start empty.
    BackendStandIn backend;
    // Built from LINE1 and LINE2, so a typed or scanned MRZ opens the chip only when its number
    // and dates match these lines.
    DocumentChip passport;

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        backend = BackendStandIn.start();
        // Clearing stored state and the cached handler keeps a previous test's enrollment from
        // being reused.
        WelcomeActTest.clearAppState();
        PosteIdEnrollmentHandler.cachedInstance = null;
        StartRegistrationFlowTest.nfc(true, true);
        // Granted up front so the scan, video and selfie screens do not stop at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        FileCamera.install();
        passport = DocumentChip.passport(new MRZInfo(LINE1 + "\n" + LINE2), RunImages.photoJpeg(), 240, 320);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        // System properties outlive the test, so the camera picture set by a helper must be
        // cleared here.
        System.clearProperty(FileCamera.SETTING);
        // No chip stays in the field for the next test.
        DocumentChip.inField = null;
    }

    /** The started activity that expects a result: runs it through drive, then hands its result back. */
    interface Step<T> {
        /**
         * A lambda that drives the child screen until it finishes; it may throw, since the
         * screens' steps do.
         */
        void run(T activity) throws Exception;
    }

    // Takes the parent's next start-for-result, checks it targets type, builds that activity from
    // the same intent, runs drive on it, then requires it to be finishing and hands its result
    // code and intent to the parent with receiveResult. Fails if the parent started nothing for a
    // result.
    static <T extends Activity> T forResult(Activity parent, Class<T> type, Step<T> drive) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result by " + parent.getClass().getSimpleName(), started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // Consuming the plain start too keeps a later getNextStartedActivity, as in
        // selfieIsTakenAndHandedBack, from returning this child instead of the next screen.
        shadowOf(parent).getNextStartedActivity(); // the same start, in the list of all starts
        T child = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        drive.run(child);
        // A child that has not finished has no final result to hand back.
        assertTrue(type.getSimpleName() + " did not finish", child.isFinishing());
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
        return child;
    }

    /** Login -> register -> passport -> the MRZ scan, this picture held to the back camera. */
    OCRScanMRZActivity openMrzScan(File seen) throws Exception {
        // The scan intent comes from the passport choice on the registration menu; it is then
        // started by hand with the scan activity.
        StartRegistrationActivity menu = openFromLogin();
        Intent scan = choosePassport(menu);
        RunImages.showCamera(seen);
        // the scan screen is landscape: the phone is turned
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
        OCRScanMRZActivity ocr = Robolectric.buildActivity(OCRScanMRZActivity.class, scan).setup().get();
        idle();
        // Reported after setup, once the scan's views exist, so the camera has surfaces to deliver
        // its frames to.
        FileCamera.surfacesReady(ocr.getWindow().getDecorView());
        return ocr;
    }

    /** The MRZ is read from the camera frames; its preview is accepted; the chip reader opens. */
    NFCReaderAct scanMrz() throws Exception {
        OCRScanMRZActivity ocr = openMrzScan(RunImages.passportPage(LINE1, LINE2));
        // OCR runs over several frames, so the test polls until the preview fragment appears.
        waitFor(() -> ocr.getSupportFragmentManager().findFragmentByTag(TemplatePreviewFragment.TAG) != null);
        TemplatePreviewFragment preview = (TemplatePreviewFragment) ocr.getSupportFragmentManager().findFragmentByTag(TemplatePreviewFragment.TAG);
        assertNotNull("no MRZ read from the camera", preview);
        // Compares the first 10 characters of the second line read: "YA12345676", the document
        // number plus its check digit; mrzInput must hold two lines split by a newline.
        assertEquals(LINE2.substring(0, 10), ocr.mrzInput.split("\n")[1].substring(0, 10));
        preview.acceptButton.performClick();
        idle();
        // Upright again, so the chip reader is built in portrait.
        RuntimeEnvironment.setQualifiers("port");
        return start(ocr, NFCReaderAct.class);
    }

    /** The passport is held to the phone; the read ends with the success screen. */
    NFCReaderAct readChip(NFCReaderAct reader) throws Exception {
        // The chip is presented as a discovered tag; the read then runs asynchronously.
        shadowOf(NfcAdapter.getDefaultAdapter(reader)).dispatchTagDiscovered(passport.present());
        // NOT_SCANNING marks the end of the read, whether it succeeded or was refused.
        waitFor(() -> reader.scanState == NFCReaderAct.ScanState.NOT_SCANNING);
        return reader;
    }

    /** Chip read -> video message -> recorder (runs to its maximum length) -> player (played, confirmed). */
    VideoRecorderAct recordVideo(NFCReaderAct reader) throws Exception {
        // The chip-success message's primary button, whose action 1 is asserted in
        // passportMrzFromTheCameraOpensTheChip.
        pressPrimary(reader, 1);
        VideoRecorderAct video = start(reader, VideoRecorderAct.class);
        // From here the camera shows a face, for the video and the selfie.
        RunImages.showCamera(RunImages.face());
        pressPrimary(video, 5313);
        forResult(video, VideoRecorderActivity.class, recorder -> {
            FileCamera.surfacesReady(recorder.getWindow().getDecorView());
            recorder.countdownButton.performClick();
            // Eight seconds of main-looper time let the recording reach its maximum length; the
            // kept video is later required to last at least 6000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        });
        forResult(video, VideoPlayerActivity.class, player -> {
            player.playButton.performClick();
            FileVideoViewShadow playback = Shadow.extract(player.videoView);
            // Exactly one playback was started by the play button.
            assertEquals(1, playback.timesPlayed());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            // 0 is View.VISIBLE: the play button shows again once playback has run through.
            assertEquals("played to its end", 0, player.playButton.getVisibility());
            player.confirmButton.performClick();
        });
        return video;
    }

    /** Video confirmed -> selfie message -> face detection: the face held centred is shot, the shot accepted. */
    FaceDetectionAct takeSelfie(VideoRecorderAct video) throws Exception {
        FaceDetectionAct selfie = start(video, FaceDetectionAct.class);
        selfie.findViewById(R.id.button).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        forResult(selfie, FaceDetectionActivity.class, camera -> {
            FileCamera.surfacesReady(camera.getWindow().getDecorView());
            // Face detection works on real time, so the loop idles, pushes a fresh frame and
            // sleeps 30 ms, up to 400 rounds (about 12 s), stopping as soon as a shot is saved.
            for (int i = 0; i < 400 && camera.capturedFilePath == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                FileCamera.refresh(camera.getWindow().getDecorView());
                sleep(30);
            }
            assertNotNull("no face shot", camera.capturedFilePath);
            camera.acceptButton.performClick();
        });
        return selfie;
    }

    // Sleeps without a checked exception; an interrupt is put back on the thread's flag instead of
    // being lost.
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void passportMrzFromTheCameraOpensTheChip() throws Exception {
        NFCReaderAct reader = scanMrz();
        // before a read: what to do, and a button that stops
        MessageFragment waiting = StartRegistrationFlowTest.topMessage(reader);
        assertTrue(waiting.subtitleView.getText().toString().startsWith("Appoggia il documento sul retro del telefono"));
        assertEquals("Annulla", waiting.primaryButton.getText().toString());
        // The message's picture loads after the text, so it is awaited.
        waitFor(() -> waiting.imageView.getDrawable() != null);
        assertNotNull("its picture does not show", waiting.imageView.getDrawable());
        readChip(reader);
        assertTrue(reader.tagAlreadyRead);
        // The MRZ name field splits on "<<" into surname and given names; the single "<" between
        // given names becomes a space.
        assertEquals("DELLAROVERE", reader.surname);
        assertEquals("MASSIMILIANO GIANFRANCESCO", reader.name);
        // Reads back what the chip read stored for the reader.
        MRTDDataHelper data = new MRTDDataHelper(reader);
        assertNotNull(data.getDg1B64());
        assertNotNull(data.getDg2B64());
        assertNotNull(data.getSodB64());
        // One face image, from the chip's photo.
        assertEquals(1, data.getImages().length);
        // After the read the top message carries action 1, the one recordVideo presses.
        assertEquals(1, StartRegistrationFlowTest.topMessage(reader).primaryButtonAction);
    }

    @Test
    public void scanTurnsToReverseLandscapeWhenThePhoneIsHeldThatWay() throws Exception {
        Intent scan = choosePassport(openFromLogin());
        RunImages.showCamera(RunImages.face());
        // the phone is turned the other way round: the display at 270 degrees, the back camera
        // mounted at 90 (FileCamera)
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-land-xhdpi");
        // Rotation 270 is set before the activity is built so that it sees the turned display at
        // creation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        OCRScanMRZActivity ocr = Robolectric.buildActivity(OCRScanMRZActivity.class, scan).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ocr.getRequestedOrientation());
    }

    @Test
    public void typedAccessDataAreCheckedAndAWrongNumberIsRefusedByTheChip() throws Exception {
        // the camera sees no MRZ: after 30 s the scan takes a picture, whose preview is accepted
        OCRScanMRZActivity ocr = openMrzScan(RunImages.face());
        // 31 s passes the 30 s after which the scan gives up on the MRZ and takes a picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        waitFor(() -> ocr.getSupportFragmentManager().findFragmentByTag(TemplatePreviewFragment.TAG) != null);
        ((TemplatePreviewFragment) ocr.getSupportFragmentManager().findFragmentByTag(TemplatePreviewFragment.TAG)).acceptButton.performClick();
        idle();
        RuntimeEnvironment.setQualifiers("port");

        forResult(ocr, EditNFCAuthDataAct.class, edit -> {
            EditNFCAuthDataFragment form = (EditNFCAuthDataFragment) edit.getSupportFragmentManager().getFragments().get(0);
            // no number, then a birth date with only its year typed (the field's mask fills the rest)
            form.editAuthNFCAuthBirthDatePET.setText("01011980");
            form.editAuthNFCAuthExpDatePET.setText("01012030");
            form.onClickEditAuthNFCAuthContinueBtn();
            assertRefused(edit);
            // A valid-looking number that differs from the chip's YA1234567, so the form accepts
            // it and BAC later fails.
            form.editAuthNFCAuthDocNumberPET.setText("YA7654321");
            // Second submission: only the year is typed, which the form refuses.
            form.editAuthNFCAuthBirthDatePET.setText("1980");
            form.onClickEditAuthNFCAuthContinueBtn();
            assertRefused(edit);
            // Third submission: all three fields filled, so the form finishes with a result.
            form.editAuthNFCAuthBirthDatePET.setText("01011980");
            form.onClickEditAuthNFCAuthContinueBtn();
        });
        NFCReaderAct reader = start(ocr, NFCReaderAct.class);
        // The first entry of mrzInput is the document number typed in the form.
        assertEquals("YA7654321", reader.mrzInput.get(0));

        // the chip refuses the wrong number: the form comes back; the right one reads the chip
        readChip(reader);
        // After BAC fails the reader shows the form again under its TAG instead of leaving the
        // screen.
        EditNFCAuthDataFragment retry = (EditNFCAuthDataFragment) reader.getSupportFragmentManager().findFragmentByTag(EditNFCAuthDataFragment.TAG);
        assertNotNull("no second chance after BAC failed", retry);
        // The reader's retry counter is expected to read 3 at this point.
        assertEquals(3, reader.retryCounter);
        // The number printed in LINE2, so the second read succeeds.
        retry.editAuthNFCAuthDocNumberPET.setText("YA1234567");
        retry.onClickEditAuthNFCAuthContinueBtn();
        idle();
        readChip(reader);
        assertTrue(reader.tagAlreadyRead);
    }

    /** The message of the alert on screen, or null. */
    static String alertMessage() {
        // Null when no dialog exists, when the latest one is not a showing AlertDialog, or when
        // its message is empty; the tests use it as a polling condition.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog instanceof AlertDialog && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message == null || message.getText().length() == 0 ? null : message.getText().toString();
    }

    // The form must stay open and its latest dialog carry the wrong-data message; the dialog is
    // dismissed so the next submission starts with it gone.
    static void assertRefused(Activity act) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(!act.isFinishing());
        assertEquals(act.getString(R.string.edit_auth_data_on_wrong_data_error_dialog_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
    }

    @Test
    public void livenessVideoIsRecordedPlayedAndKept() throws Exception {
        VideoRecorderAct video = recordVideo(readChip(scanMrz()));
        // Reads back the video and document data kept for the registration.
        PosteIDDataHelper helper = new PosteIDDataHelper(video);
        assertEquals(1, helper.getVideos().length);
        File file = new File(helper.getVideos()[0].getFile());
        // At least 6000 ms, since the recorder ran for its maximum length.
        assertTrue(FileCamera.videoDurationMs(file.getAbsolutePath()) >= 6000);
        // The liveness prompt's text contains the surname read from the chip.
        assertTrue(helper.getVideos()[0].getLiveness().get(0).getUserInteraction().getText().contains("DELLAROVERE"));
        assertEquals("PE", helper.getDocType());
        assertTrue(video.isFinishing());
    }

    @Test
    public void selfieIsTakenAndHandedBack() throws Exception {
        FaceDetectionAct selfie = takeSelfie(recordVideo(readChip(scanMrz())));
        // One selfie image, and its saved file is not empty.
        assertEquals(1, new MRTDDataHelper(selfie).getImageMatches().length);
        assertTrue(new File(new MRTDDataHelper(selfie).getImageMatches()[0].getFile()).length() > 0);
        Intent next = shadowOf(selfie).getNextStartedActivity();
        // The next screen after the selfie is the other-documents screen.
        assertEquals(Start2021OtherDocsActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Other documents: a resident with the paper tax code card; its photo, then the code typed in. */
    CompleteRegistrationActivity otherDocuments(FaceDetectionAct selfie) throws Exception {
        Start2021OtherDocsActivity others = start(selfie, Start2021OtherDocsActivity.class);
        // The first choice on the other-documents screen, then the paper tax-code card.
        others.findViewById(R.id.id_made_easy).performClick();
        idle();
        others.findViewById(R.id.fragment_document_selection_cf_card_paper).performClick();
        idle();
        pressPrimary(others, 9000);
        // Any picture serves for the card photo; the passport page is reused.
        RunImages.showCamera(RunImages.passportPage(LINE1, LINE2));
        forResult(others, FrameShotActivity.class, shot -> {
            FileCamera.surfacesReady(shot.getWindow().getDecorView());
            OneShotCaptureFragment capture = (OneShotCaptureFragment) shot.getSupportFragmentManager().getFragments().get(0);
            // The capture button needs a frame already cached, so the test waits for one.
            waitFor(() -> capture.frameCapture.cachedFrame != null);
            shot.findViewById(R.id.fabCapture).performClick();
            idle();
            shot.findViewById(R.id.acceptIV).performClick();
            idle();
        });
        forResult(others, InsertCodiceFiscaleActivity.class, code -> {
            ((PosteEditText) code.findViewById(R.id.insert_cf)).setText(TAX_CODE);
            code.findViewById(R.id.confirm_cf).performClick();
            idle();
        });
        // Once the tax code is confirmed the completion screen is started.
        return start(others, CompleteRegistrationActivity.class);
    }

    @Test
    public void registrationIsCompletedThroughTheEidPortal() throws Exception {
        CompleteRegistrationActivity complete = otherDocuments(takeSelfie(recordVideo(readChip(scanMrz()))));
        // "complete now": init, the archive to the card service, the archive to the portal, then the web page
        StartRegistrationFlowTest.topMessage(complete).secondaryButton.performClick();
        waitFor(() -> shadowOf(complete).peekNextStartedActivity() != null);
        Intent page = shadowOf(complete).getNextStartedActivity();
        assertEquals(WebViewAct.class.getName(), page.getComponent().getClassName());

        // The first and only enrolment made by this run.
        EidStandIn.Enrolment enrolment = backend.eid.enrolments.get(0);
        assertEquals(TAX_CODE, enrolment.cf);
        assertEquals("PE", enrolment.docType);
        // More than one entry reached the card service's archive.
        assertTrue(enrolment.cardArchive.size() > 1);
        assertTrue(backend.eid.registered.contains(TAX_CODE));
        // The encrypted id the backend holds matches the one the app kept.
        assertEquals(enrolment.cidEnc, new PosteIDDataHelper(complete).getCidEnc());
        WebViewAct web = Robolectric.buildActivity(WebViewAct.class, page).setup().get();
        WebView view = web.findViewById(R.id.webviewIAB);
        // The web page opens on the identification path ending with that encrypted id.
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("/jod-portal/eid/identification/" + enrolment.cidEnc));
    }

    @Test
    public void failedUploadShowsTheErrorAndShareGivesTheCode() throws Exception {
        CompleteRegistrationActivity complete = otherDocuments(takeSelfie(recordVideo(readChip(scanMrz()))));
        // the card service fails: the error dialog, nothing registered
        backend.failNext(EidStandIn.CARD_UPLOAD, 500);
        // Resetting drops earlier dialogs, so alertMessage sees only the one caused by this
        // failure.
        ShadowDialog.reset();
        StartRegistrationFlowTest.topMessage(complete).primaryButton.performClick();
        waitFor(() -> alertMessage() != null);
        // The dialog's message ends with the HTTP status.
        assertTrue(alertMessage(), alertMessage().endsWith("HTTP ERROR : 500"));
        // The failed upload stops the run before registration.
        assertTrue(backend.eid.registered.isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        // "send later": the upload runs again and the code is offered for sharing
        StartRegistrationFlowTest.topMessage(complete).primaryButton.performClick();
        waitFor(() -> complete.getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG) != null);
        ShareFragment share = (ShareFragment) complete.getSupportFragmentManager().findFragmentByTag(ShareFragment.TAG);
        assertNotNull(share);
        assertEquals(backend.eid.enrolments.get(1).cid, share.shareText.getText().toString());
        assertTrue(backend.eid.registered.contains(TAX_CODE));
        share.shareText.performClick();
        // Tapping the code starts a chooser whose wrapped intent's text ends with that cid.
        Intent chooser = shadowOf(complete).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(backend.eid.enrolments.get(1).cid));
    }

    @Test
    public void alreadyRegisteredTaxCodeEndsAtItsScreen() throws Exception {
        // The tax code is registered before the run, so completion stops at the already-registered
        // screen.
        backend.eid.registered.add(TAX_CODE);
        CompleteRegistrationActivity complete = otherDocuments(takeSelfie(recordVideo(readChip(scanMrz()))));
        StartRegistrationFlowTest.topMessage(complete).secondaryButton.performClick();
        // Polls until the top message carries action 5499.
        waitFor(() -> StartRegistrationFlowTest.topMessage(complete).primaryButtonAction == 5499);
        assertEquals(R.string.error_already_registered, StartRegistrationFlowTest.topMessage(complete).subtitleRes);
        // No card upload was made: the registered code is caught first.
        assertFalse(backend.called(EidStandIn.CARD_UPLOAD));
        StartRegistrationFlowTest.topMessage(complete).primaryButton.performClick();
        assertTrue(complete.isFinishing());
    }
}
