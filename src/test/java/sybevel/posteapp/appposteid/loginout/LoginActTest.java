package sybevel.posteapp.appposteid.loginout;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.support.AppState;
import sybevel.posteapp.appposteid.R;

/** J4 start: a device not yet activated opens the username/password form. */
@RunWith(RobolectricTestRunner.class)
public class LoginActTest {

    @Test
    public void notActivatedShowsUsernamePasswordForm() {
        AppState.getInstance().dialogShown = false;
        LoginAct act = Robolectric.buildActivity(LoginAct.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = act.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(shown), shown instanceof BaseLoginFragment);
        BaseLoginFragment form = (BaseLoginFragment) shown;
        assertNotNull(form.lgUserIdET);
        assertNotNull(form.lgPasswordET);
        assertNotNull(form.lgLoginBtn);
    }
}
