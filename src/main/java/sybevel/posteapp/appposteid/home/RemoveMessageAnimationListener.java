/*
 * Animation listener for a message card's slide-out: when the slide ends, it waits 300 ms on a
 * Handler and then runs RemoveMessageRunnable, which removes the message with this uid from the
 * fragment's pager adapter.
 */
package sybevel.posteapp.appposteid.home;

import android.os.Handler;
import android.view.animation.Animation;

public class RemoveMessageAnimationListener implements Animation.AnimationListener {

    public final HomeFragment fragment;
    public final String uid;

    public RemoveMessageAnimationListener(HomeFragment fragment, String uid) {
        this.fragment = fragment;
        this.uid = uid;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {

    }

    public void onAnimationEnd(Animation animation) {
        Handler handler = new Handler();
        handler.postDelayed(new RemoveMessageRunnable(this), 300);
    }
}
