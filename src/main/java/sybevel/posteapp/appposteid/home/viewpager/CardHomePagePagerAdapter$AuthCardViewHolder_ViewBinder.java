/*
 * Binds a CardHomePagePagerAdapter.AuthCardViewHolder by returning a new AuthCardViewHolderBinding
 * built from the target, finder and source, which acts as the Unbinder.
 */
package sybevel.posteapp.appposteid.home.viewpager;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CardHomePagePagerAdapter$AuthCardViewHolder_ViewBinder
        implements ViewBinder<CardHomePagePagerAdapter.AuthCardViewHolder> {

    @Override
    public Unbinder bind(Finder finder, CardHomePagePagerAdapter.AuthCardViewHolder target, Object source) {
        return new AuthCardViewHolderBinding<>(target, finder, source);
    }
}
