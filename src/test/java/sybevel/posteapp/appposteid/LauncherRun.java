/*
 * Walks one launch of the app by hand. It boots the host device, starts the backend and creates
 * WelcomeAct from a MAIN/LAUNCHER intent. It then follows at most two further activity starts,
 * each one found by waitForNext and built again through Robolectric. For every screen, show idles
 * the main looper, prints the visible texts of the window and of any showing dialog through the
 * recursive printTexts, and draws the decor view into a PNG. The backend is stopped in a finally
 * block, so a failing screen does not leave its server running.
 */
package sybevel.posteapp.appposteid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.standin.BackendStandIn;
import host.HostDevice;
import host.firebase.ShadowFirebaseInstanceId;
import host.playservices.ShadowGoogleApiAvailability;
import host.playservices.ShadowProviderInstaller;
import sybevel.posteapp.appposteid.welcome.WelcomeAct;

/**
 * The README's start command (not a job test): starts the app as the launcher does, with the
 * backend stand-in on 127.0.0.1, and prints what each screen shows, with a PNG of its window
 * under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowProviderInstaller.class, ShadowFirebaseInstanceId.class})
public class LauncherRun {

    @Test
    public void start() throws Exception {
        // The device is booted first, before the backend and any activity.
        HostDevice.boot();
        BackendStandIn backend = BackendStandIn.start();
        try {
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            // This has the same action and category the launcher sends, but no component;
            // Robolectric builds WelcomeAct directly.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = Robolectric.buildActivity(WelcomeAct.class, launcher).setup().get();
            show(screen, "launcher");
            // At most two further screens are followed. The loop stops early when no new activity
            // starts or a dialog is waiting.
            for (int step = 1; step <= 2; step++) {
                Intent next = waitForNext(screen);
                if (next == null) {
                    break;
                }
                // The started intent names its target by class name. asSubclass throws
                // ClassCastException if that class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                show(screen, "step" + step);
            }
        } finally {
            // Runs even when a screen throws, so the backend's port is released.
            backend.stop();
        }
    }

    /** Runs the main looper while the start-up tasks work, until the screen starts another one. */
    static Intent waitForNext(Activity screen) throws InterruptedException {
        // Each of the 600 rounds sleeps 100 ms, which caps the sleeping at 600 × 0.1 s = 60 s,
        // plus the looper work.
        for (int i = 0; i < 600; i++) {
            // idle runs every task now queued on the main looper, delivering callbacks that
            // background work posted.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent from the shadow's queue, so each start is
            // returned once.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // A showing dialog means the screen is waiting for the user and will not start another
            // activity. Returning null ends the caller's loop.
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                return null;
            }
            // The sleep lets work on other threads, such as calls to the backend, move on between
            // idles.
            Thread.sleep(100);
        }
        return null;
    }

    static void show(Activity screen, String name) throws Exception {
        // Idling first lets pending layout passes and posted UI updates appear in both the
        // printout and the picture.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Screen " + screen.getClass().getSimpleName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // getLatestDialog may be a dialog created by an earlier screen, so isShowing filters out
        // dismissed ones.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // A window not yet laid out has width or height 0, which createBitmap rejects. A width of
        // 0 with a height of 1280 therefore gives a 480×1280 picture.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream does not create the
        // target directory, so that directory must already exist.
        File png = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   (window picture: " + png.getPath() + ")");
    }

    // Depth-first walk that prints texts in child order, parents before their children.
    static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped. Trimming and replacing newlines keep each text on one
            // printed line, so " Ciao\nmondo " prints as "Ciao mondo".
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println("   " + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
