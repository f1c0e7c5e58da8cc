/*
 * Connects the message card view holder to view binding: bind passes the holder, finder and source
 * to MessageCardViewHolderBinder and returns its Unbinder to the caller.
 */
package sybevel.posteapp.appposteid.home.viewpager;

import ui.cards.binding.MessageCardViewHolderBinder;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CardHomePagePagerV4Adapter$MessageViewHolder_ViewBinder
  implements ViewBinder<CardHomePagePagerV4Adapter.MessageViewHolder>
{
  @Override
  public Unbinder bind(Finder finder, CardHomePagePagerV4Adapter.MessageViewHolder holder, Object source)
  {
    return new MessageCardViewHolderBinder<>(holder, finder, source);
  }
}
