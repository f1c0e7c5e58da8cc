/*
 * Robolectric tests that render an IBAN string into a PNG, point the file-backed camera at it
 * through a system property, run StartMLKitIBANActivity and read the result intent it finishes
 * with. setUp grants the camera permission, finds an installed tesseract directory that has the
 * English model, and installs the file camera; tearDown clears both properties, so no test
 * inherits another test's image or model path. The scan helper waits for the activity to finish
 * and requires RESULT_OK, so the two tests differ only in the result values they expect.
 */
package it.sybevel.mobile.mrtd.mlkitdetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.FileCamera;
import app.device.FileCameraShadow;
import app.iban.scan.IbanScanFragment;
import app.storage.richtext.RichText;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.mrtd.StartRegistrationFlowTest;

/**
 * The IBAN scan: the camera frame's middle band goes to text recognition (the ML Kit stand-in over
 * Tesseract with Debian's English model); an Italian IBAN whose CIN checks out comes back as valid,
 * one whose CIN is wrong comes back as such.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp", shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class,
        ShadowFirebaseInstanceId.class, FileCameraShadow.class})
public class StartMLKitIBANActivityTest {

    // Font used to draw the IBAN; the test needs it installed at this path.
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono-Bold.ttf";

    @Before
    public void setUp() throws Exception {
        HostDevice.boot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Each version directory under the tesseract data root is checked; listFiles gives null
        // when the root is missing, which becomes an empty array so the loop does nothing, and
        // when several directories qualify the last one found wins.
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        for (File v : versions == null ? new File[0] : versions) {
            if (new File(v, "tessdata/eng.traineddata").isFile()) System.setProperty("mlkit.text.tessdata", v.getPath());
        }
        // Fails setup with a readable message when no model was found.
        assertNotNull("Debian's tesseract-ocr-eng is missing", System.getProperty("mlkit.text.tessdata"));
        FileCamera.install();
    }

    @After
    public void tearDown() {
        System.clearProperty(FileCamera.SETTING);
        System.clearProperty("mlkit.text.tessdata");
    }

    /** A printed IBAN, centred in a 640 x 480 frame. */
    static void cameraSees(String iban) throws Exception {
        // Headless mode lets AWT draw without a display.
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(245, 245, 240));
        g.fillRect(0, 0, 640, 480);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(22.5f));
        g.setColor(new Color(20, 20, 30));
        // x centres the string by its measured width, as (640 - width) / 2; the baseline sits half
        // an ascent below row 240, so the glyphs straddle the frame's middle band.
        g.drawString(iban, (640 - g.getFontMetrics().stringWidth(iban)) / 2, 240 + g.getFontMetrics().getAscent() / 2);
        g.dispose();
        // Written to a temporary PNG that is deleted when the JVM exits; the property hands its
        // path to FileCamera.
        File file = File.createTempFile("iban", ".png");
        file.deleteOnExit();
        ImageIO.write(img, "png", file);
        System.setProperty(FileCamera.SETTING, file.getAbsolutePath());
    }

    static Intent scan(String iban) throws Exception {
        cameraSees(iban);
        // The prompt reaches the activity as a RichText extra.
        StartMLKitIBANActivity act = Robolectric.buildActivity(StartMLKitIBANActivity.class,
                new Intent().putExtra("TEXT_TO_SHOW_PARAM_NAME", new RichText("Inquadra l'IBAN"))).setup().get();
        IbanScanFragment scanner = (IbanScanFragment) act.getSupportFragmentManager().findFragmentByTag(IbanScanFragment.TAG);
        // Reporting the scan fragment's surfaces as ready starts frames from the file.
        FileCamera.surfacesReady(scanner.getView());
        // Waits for the activity to finish, then requires RESULT_OK before returning the result
        // intent.
        StartRegistrationFlowTest.waitFor(act::isFinishing);
        assertTrue("no IBAN read", act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        return shadowOf(act).getResultIntent();
    }

    @Test
    public void readsTheIbanInTheFrame() throws Exception {
        Intent result = scan("IT60X0542811101000000123456");
        assertEquals("IBAN_SCAN_RESULT_VALUE_VALID", result.getStringExtra("IBAN_SCAN_RESULT_KEY"));
        // A valid IBAN comes back unchanged under IBAN_RETRIEVED_KEY.
        assertEquals("IT60X0542811101000000123456", result.getStringExtra("IBAN_RETRIEVED_KEY"));
    }

    @Test
    public void wrongCinIsReported() throws Exception {
        // The same IBAN with the CIN letter changed from X to Y.
        Intent result = scan("IT60Y0542811101000000123456");
        assertEquals("IBAN_SCAN_RESULT_VALUE_CIN_NOT_VALID", result.getStringExtra("IBAN_SCAN_RESULT_KEY"));
    }
}
