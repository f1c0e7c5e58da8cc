/*
 * Smoothly scrolls the profile's main scroll view to scrollTarget's top; getTop is relative to the
 * parent and zero before layout, and a null target does nothing.
 */
package app.profile;

import android.view.View;

import sybevel.posteapp.appposteid.profile.ProfileFragmentV4;

public class ScrollToViewRunnable implements Runnable {

    public final ProfileFragmentV4 fragment;
    public final View scrollTarget;

    public ScrollToViewRunnable(ProfileFragmentV4 fragment, View scrollTarget) {
        this.fragment = fragment;
        this.scrollTarget = scrollTarget;
    }

    @Override
    public void run() {
        if (scrollTarget != null) {
            fragment.profMainScrollViewSV.smoothScrollTo(0, scrollTarget.getTop());
        }
    }
}
