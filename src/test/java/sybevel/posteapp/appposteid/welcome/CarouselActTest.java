package sybevel.posteapp.appposteid.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;

/** J2: the intro carousel pages through its four pages and its last button opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class CarouselActTest {

    @Test
    public void lastPageOpensLogin() {
        CarouselAct act = Robolectric.buildActivity(CarouselAct.class).setup().get();
        ViewPager pager = act.findViewById(R.id.carouselViewPager);
        Button next = act.findViewById(R.id.carouselNextBtn);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 0; page < 3; page++) {
            // CustomButton drops a click that follows the previous one within 500 ms
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // the display would draw the pager during the smooth scroll; here one step finishes it
            pager.computeScroll();
            assertEquals(page + 1, pager.getCurrentItem());
        }
        assertEquals(act.getString(R.string.carousel_start), next.getText().toString());
        next.performClick();
        Intent started = shadowOf(act).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LoginAct.class.getName(), started.getComponent().getClassName());
        assertTrue(act.isFinishing());
    }
}
