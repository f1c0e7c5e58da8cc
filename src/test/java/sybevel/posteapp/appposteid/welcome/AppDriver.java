package sybevel.posteapp.appposteid.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import app.commercial.CommercialFragment;
import app.fragment.OtpFragment;
import app.fragment.PasswordFragment;
import app.ui.dialog.DualButtonFragment;
import backend.standin.BackendStandIn;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.enroll.EnrollSH3ActV4;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import sybevel.posteapp.appposteid.loginposteidcode.LoginPosteIdCodeFragment;

/**
 * The user's way through the app's own screens, as plain steps for the tests: start from the
 * launcher to the login screen, log in with username and password, activate the app (SMS OTP read
 * from the backend stand-in, app code chosen) and log in with the app code to the home screen.
 * Each step waits for the app's background work and returns the screen it reaches.
 */
public final class AppDriver {

    /** The stand-in's user (CoreStandIn) and the app code the steps choose at activation. */
    public static final String USER = "mario.rossi";
    public static final String PASSWORD = "Password1";
    public static final String APP_CODE = "ab12cd";

    private AppDriver() {
    }

    /** Runs the main looper (its clock too) until done is true; fails after 30 s. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The message of the alert dialog on screen, or null. */
    public static String dialogMessage() {
        return WelcomeActTest.dialogMessage();
    }

    /** The next activity the screen starts. */
    public static Intent nextActivity(final Activity screen) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("the screen after " + screen.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity of an intent the app sent, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The newest fragment of this type the screen holds (a fragment's own ones included), or null. */
    public static <T extends Fragment> T fragment(FragmentActivity act, Class<T> type) {
        return find(act.getSupportFragmentManager().getFragments(), type);
    }

    static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (type.isInstance(fragments.get(i))) {
                return type.cast(fragments.get(i));
            }
            T child = fragments.get(i).isAdded() ? find(fragments.get(i).getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits until the screen shows a fragment of this type and returns it. */
    public static <T extends Fragment> T waitForFragment(final FragmentActivity act, final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> {
            T f = fragment(act, type);
            return f != null && f.isResumed();
        });
        return fragment(act, type);
    }

    /** A tap, half a second after the last one (the app's buttons drop quicker taps). */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher, the security check and, on a first start, the intro carousel: the login screen. */
    public static LoginAct startToLogin() throws Exception {
        Intent next = WelcomeActTest.startFromLauncher();
        assertNotNull("the start did not move on: " + WelcomeActTest.dialogMessage(), next);
        if (CarouselAct.class.getName().equals(next.getComponent().getClassName())) {
            CarouselAct carousel = start(next);
            ViewPager pager = carousel.findViewById(R.id.carouselViewPager);
            Button button = carousel.findViewById(R.id.carouselNextBtn);
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                tap(button);
                // the display would draw the pager during the smooth scroll; here one step finishes it
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                pager.computeScroll();
            }
            next = nextActivity(carousel);
        }
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
        return start(next);
    }

    /** Types username and password into the form and taps the login button; the screen the app opens. */
    public static Intent loginWithPassword(LoginAct act, String user, String password) throws Exception {
        BaseLoginFragment form = waitForFragment(act, BaseLoginFragment.class);
        typeCredentials(act, form, user, password);
        tap(form.lgLoginBtn);
        return nextActivity(act);
    }

    /** Fills the login form; the password field keeps the focus, as after typing. */
    public static void typeCredentials(LoginAct act, BaseLoginFragment form, String user, String password) {
        form.lgUserIdET.setText(user);
        form.lgPasswordET.setText(password);
        form.lgPasswordET.passwordEdit.requestFocus();
        // Robolectric's activity keeps getCurrentFocus apart from the view tree
        shadowOf(act).setCurrentFocus(form.lgPasswordET.passwordEdit);
    }

    /** Activation up to the OTP screen: EnrollSH3ActV4 started, the stand-in has sent the SMS. */
    public static EnrollSH3ActV4 openActivation(Intent enroll, final BackendStandIn backend, final String user) throws Exception {
        assertEquals(EnrollSH3ActV4.class.getName(), enroll.getComponent().getClassName());
        EnrollSH3ActV4 act = start(enroll);
        final OtpFragment otp = waitForFragment(act, OtpFragment.class);
        waitFor("the SMS OTP", () -> backend.core.sms.get(user) != null && otp.userLabel.getText().toString().contains("*"));
        return act;
    }

    /** Activation from the OTP screen: the SMS code, then the app code twice: the success screen. */
    public static DualButtonFragment chooseAppCode(EnrollSH3ActV4 act, BackendStandIn backend, String user, String appCode) throws Exception {
        OtpFragment otp = fragment(act, OtpFragment.class);
        otp.otpField.setText(backend.core.sms.get(user));
        tap(otp.confirmButton);
        PasswordFragment choose = waitForFragment(act, PasswordFragment.class);
        choose.passwordField.setText(appCode);
        choose.confirmPasswordField.setText(appCode);
        tap(choose.submitButton);
        return waitForFragment(act, DualButtonFragment.class);
    }

    /** Activation after a password login, to its success screen, whose button leads back to login. */
    public static LoginAct activate(Intent enroll, BackendStandIn backend, String user, String appCode) throws Exception {
        EnrollSH3ActV4 act = openActivation(enroll, backend, user);
        DualButtonFragment done = chooseAppCode(act, backend, user, appCode);
        tap(done.primaryButton);
        Intent login = nextActivity(act);
        assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
        return start(login);
    }

    /** App-code login up to the code field: the landing card's login button on an activated device. */
    public static LoginPosteIdCodeFragment openAppCodeLogin(LoginAct act) throws Exception {
        CommercialFragment card = waitForFragment(act, CommercialFragment.class);
        tap(card.loginButton);
        return waitForFragment(act, LoginPosteIdCodeFragment.class);
    }

    /** The app code typed on the activated device's login screen: the home screen. */
    public static HomeAct loginWithAppCode(LoginAct act, String appCode) throws Exception {
        openAppCodeLogin(act).codeLoginPosteIDCodePET.setText(appCode);
        Intent home = nextActivity(act);
        assertEquals(HomeAct.class.getName(), home.getComponent().getClassName());
        return start(home);
    }

    /** A first start, password login, activation and app-code login: the home screen of the stand-in's user. */
    public static HomeAct activateAndLogIn(BackendStandIn backend) throws Exception {
        Intent enroll = loginWithPassword(startToLogin(), USER, PASSWORD);
        LoginAct login = activate(enroll, backend, USER, APP_CODE);
        return loginWithAppCode(login, APP_CODE);
    }
}
