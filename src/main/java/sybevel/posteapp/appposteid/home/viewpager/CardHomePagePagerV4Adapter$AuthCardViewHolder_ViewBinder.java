/*
 * Connects the authorization card view holder to view binding: bind passes the holder, finder and
 * source to AuthCardViewHolderBinder and returns its Unbinder to the caller.
 */
package sybevel.posteapp.appposteid.home.viewpager;

import ui.cards.binding.AuthCardViewHolderBinder;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CardHomePagePagerV4Adapter$AuthCardViewHolder_ViewBinder
  implements ViewBinder<CardHomePagePagerV4Adapter.AuthCardViewHolder>
{
  @Override
  public Unbinder bind(Finder finder, CardHomePagePagerV4Adapter.AuthCardViewHolder holder, Object source)
  {
    return new AuthCardViewHolderBinder<>(holder, finder, source);
  }
}
