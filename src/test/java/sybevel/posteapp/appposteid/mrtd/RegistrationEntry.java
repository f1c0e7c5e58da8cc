package sybevel.posteapp.appposteid.mrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.ui.dialog.DialogOptions;
import app.ui.dialog.MessageFragment;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.welcome.WelcomeActTest;

/**
 * The way a user reaches identity registration: the launcher start (security check, start-up
 * tasks against the backend stand-in), the login screen, its register button; then the screens
 * that each one starts, and the results that they hand back.
 */
public final class RegistrationEntry {

    private RegistrationEntry() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run, e.g. past CustomButton's 500 ms guard between two clicks. */
    public static void pause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    public static StartRegistrationActivity open() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("general_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("CAROUSEL_TO_SHOW_KEY", false).commit();
        LoginAct login = Robolectric.buildActivity(LoginAct.class, WelcomeActTest.startFromLauncher()).setup().get();
        idle();
        BaseLoginFragment form = (BaseLoginFragment) login.getSupportFragmentManager().findFragmentById(R.id.container);
        form.registerButton.performClick();
        return next(login, StartRegistrationActivity.class);
    }

    /** The screen that {@code from} started last, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started by " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T act = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return act;
    }

    /** Hands the result that {@code callee} finished with back to {@code caller}, as the system does. */
    public static void returnResult(Activity caller, Activity callee) {
        assertEquals(true, callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        idle();
    }

    /** The message screen shown last (MessageFragment), or null. */
    public static MessageFragment message(FragmentActivity act) {
        MessageFragment last = null;
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageFragment && f.isAdded()) last = (MessageFragment) f;
        }
        return last;
    }

    public static DialogOptions options(MessageFragment fragment) {
        return (DialogOptions) fragment.getArguments().getSerializable("MULTI_EXTRA");
    }

    /** Runs the main looper until done, waiting for background work (at most 30 s). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
    }
}
