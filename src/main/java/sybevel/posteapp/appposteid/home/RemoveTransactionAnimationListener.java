/*
 * Animation listener for a pending transaction card's slide-out: when the slide ends, it schedules
 * RemoveTransactionRunnable 300 ms later and at once starts the fragment's refresh animation and
 * host reload, so the reload is requested before the card leaves the adapter.
 */
package sybevel.posteapp.appposteid.home;

import android.os.Handler;
import android.view.animation.Animation;

import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;

public class RemoveTransactionAnimationListener implements Animation.AnimationListener {

    public final HomeFragment fragment;
    public final ChallengeV4Res res;

    public RemoveTransactionAnimationListener(HomeFragment fragment, ChallengeV4Res res) {
        this.fragment = fragment;
        this.res = res;
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationRepeat(Animation animation) {

    }

    public void onAnimationEnd(Animation animation) {
        Handler handler = new Handler();
        handler.postDelayed(new RemoveTransactionRunnable(this), 300);
        HomeFragment.animateRefreshAndReload(fragment);
    }
}
