/*
 * Binds a CardHomePagePagerAdapter.MessageViewHolder by returning a new MessageViewHolderBinding
 * built from the target, finder and source, which acts as the Unbinder.
 */
package sybevel.posteapp.appposteid.home.viewpager;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CardHomePagePagerAdapter$MessageViewHolder_ViewBinder
        implements ViewBinder<CardHomePagePagerAdapter.MessageViewHolder> {

    @Override
    public Unbinder bind(Finder finder, CardHomePagePagerAdapter.MessageViewHolder target, Object source) {
        return new MessageViewHolderBinding<>(target, finder, source);
    }
}
