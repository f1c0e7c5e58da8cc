/*
 * Applies each animated colour value as the background of the first child of the fragment's
 * history list, acting as a per-frame listener for a ValueAnimator.
 */
package app.home.support;

import android.animation.ValueAnimator;

import sybevel.posteapp.appposteid.home.HomeFragment;

public class HistoryListBackgroundAnimator implements ValueAnimator.AnimatorUpdateListener {

    public final HomeFragment fragment;

    public HistoryListBackgroundAnimator(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Skips the frame when the list is unbound or has no children yet, so the animation can
        // keep running safely after the views are gone.
        if (fragment.homeFragHistoryListRV != null && fragment.homeFragHistoryListRV.getChildAt(0) != null) {
            // getChildAt(0) is the first attached child, meaning the top row currently laid out,
            // which is not necessarily adapter position 0 after scrolling.
            fragment.homeFragHistoryListRV.getChildAt(0).setBackgroundColor((int) valueAnimator.getAnimatedValue());
        }
    }
}
