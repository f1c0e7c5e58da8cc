package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import app.device.FileCamera;

/**
 * The pictures a run shows the file camera (see FileCamera): made here at test time, a drawn face for the
 * selfie and the video, a passport data page whose machine readable zone is set in OCR-B (Debian's
 * fonts-ocr-b).
 */
public final class RunImages {

    public static final String OCR_B = "/usr/share/fonts/opentype/ocr-b/OCRB.otf";

    private RunImages() {
    }

    /** Shows the camera this image from now on. */
    public static void showCamera(File image) {
        System.setProperty(FileCamera.SETTING, image.getAbsolutePath());
    }

    /**
     * A face as the front camera of a phone held upright sees it: the sensor is turned a quarter, so the
     * upright portrait is stored turned counterclockwise (640 x 480; the frames say "turn 90 degrees"). The face's center is at mid width and 36%
     * of the height of the upright picture, inside the selfie screen's oval.
     */
    public static File face() throws Exception {
        Mat m = drawnFace();
        Mat sensor = new Mat();
        Core.rotate(m, sensor, Core.ROTATE_90_COUNTERCLOCKWISE);
        File file = File.createTempFile("face", ".png");
        Imgcodecs.imwrite(file.getAbsolutePath(), sensor);
        return file;
    }

    /** The holder's photo for the document's chip: the same face upright, 240 x 320, as JPEG. */
    public static byte[] photoJpeg() {
        Mat face = drawnFace();
        Mat small = new Mat();
        Imgproc.resize(face, small, new Size(240, 320));
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", small, jpeg);
        return jpeg.toArray();
    }

    /** An upright face, 480 x 640, centered at mid width and 36% of the height. */
    static Mat drawnFace() {
        assertTrue(OpenCVLoader.initDebug());
        int w = 480;
        int h = 640;
        Mat m = new Mat(h, w, CvType.CV_8UC3, new Scalar(90, 110, 120));
        Point c = new Point(w / 2.0, h * 0.36);
        double fw = 110;
        double fh = 145;
        Imgproc.ellipse(m, new Point(c.x, c.y - fh * 0.55), new Size(fw * 1.08, fh * 0.75), 0, 180, 360, new Scalar(30, 35, 45), -1);
        Imgproc.ellipse(m, c, new Size(fw, fh), 0, 0, 360, new Scalar(150, 175, 215), -1);
        for (int s = -1; s <= 1; s += 2) {
            Point eye = new Point(c.x + s * fw * 0.40, c.y - fh * 0.15);
            Imgproc.ellipse(m, new Point(eye.x, eye.y - fh * 0.16), new Size(fw * 0.25, fh * 0.04), 0, 180, 360, new Scalar(40, 45, 55), -1);
            Imgproc.ellipse(m, eye, new Size(fw * 0.19, fh * 0.075), 0, 0, 360, new Scalar(235, 235, 235), -1);
            Imgproc.circle(m, eye, (int) (fh * 0.065), new Scalar(40, 30, 20), -1);
        }
        Imgproc.ellipse(m, new Point(c.x, c.y + fh * 0.12), new Size(fw * 0.10, fh * 0.16), 0, 0, 360, new Scalar(120, 145, 185), -1);
        Imgproc.ellipse(m, new Point(c.x, c.y + fh * 0.45), new Size(fw * 0.33, fh * 0.09), 0, 0, 360, new Scalar(70, 70, 150), -1);
        Imgproc.rectangle(m, new Point(c.x - fw * 0.5, c.y + fh * 0.97), new Point(c.x + fw * 0.5, h), new Scalar(140, 165, 205), -1);
        Imgproc.GaussianBlur(m, m, new Size(9, 9), 0);
        return m;
    }

    /** A passport data page (640 x 480, landscape) with the two MRZ lines in its lower quarter. */
    public static File passportPage(String line1, String line2) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int w = 640;
        int h = 480;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(60, 70, 80));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(235, 230, 220));
        g.fillRect(w / 20, h / 20, w * 18 / 20, h * 18 / 20);
        Font ocrB = Font.createFont(Font.TRUETYPE_FONT, new File(OCR_B));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        float size = 10f;
        do {
            size += 0.5f;
            g.setFont(ocrB.deriveFont(size));
        } while (g.getFontMetrics().stringWidth(line1) < w * 0.74);
        g.setColor(new Color(20, 20, 30));
        g.drawString(line1, (int) (w * 0.13), (int) (h * 0.755));
        g.drawString(line2, (int) (w * 0.13), (int) (h * 0.825));
        g.dispose();
        File file = File.createTempFile("passport", ".png");
        ImageIO.write(img, "png", file);
        return file;
    }
}
