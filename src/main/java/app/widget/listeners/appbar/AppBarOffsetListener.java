/*
 * Collapses the button when the app bar is scrolled fully away and expands it once the bar is
 * fully shown.
 */
package app.widget.listeners.appbar;

import com.google.android.material.appbar.AppBarLayout;

import it.poste.app.toolsanduiaddons.customviews.postetextfab.PosteTextFab;

public class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Floating action button of the layout
     */
    public PosteTextFab fab;

    public AppBarOffsetListener(PosteTextFab fab) {
        this.fab = fab;
    }


    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {

        // Offsets run from 0 down to minus the scroll range; in-between values leave the button
        // unchanged.
        if (Math.abs(i) == appBarLayout.getTotalScrollRange()) {
            fab.collapse();

        } else if (i == 0) {
            fab.expand();

        }
    }
}
