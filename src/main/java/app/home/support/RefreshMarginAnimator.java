/*
 * Moves a top margin frame by frame from an integer ValueAnimator, then asks the fragment's
 * refresh layout to lay out again so the new margin takes effect.
 */
package app.home.support;

import android.animation.ValueAnimator;
import android.widget.FrameLayout;

import sybevel.posteapp.appposteid.home.HomeFragment;

public class RefreshMarginAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final HomeFragment fragment;
    /**
     * Held directly rather than read from the view, so the margin can still be written after the
     * fragment's views are unbound.
     */
    public final FrameLayout.LayoutParams layoutParams;

    public RefreshMarginAnimator(HomeFragment fragment, FrameLayout.LayoutParams layoutParams) {
        this.fragment = fragment;
        this.layoutParams = layoutParams;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        layoutParams.topMargin = (Integer) animation.getAnimatedValue();
        // Becomes null after the fragment's views are unbound; the relayout is then skipped while
        // the margin value is still updated.
        if (fragment.homeFragRefreshSWL != null) {
            fragment.homeFragRefreshSWL.requestLayout();
        }
    }
}
