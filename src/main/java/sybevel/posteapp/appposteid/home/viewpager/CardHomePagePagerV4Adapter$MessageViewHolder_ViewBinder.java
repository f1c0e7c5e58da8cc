package sybevel.posteapp.appposteid.home.viewpager;

import ui.cards.binding.MessageCardViewHolderBinder;

import butterknife.Unbinder;

import e.a.b_2;
import e.a.c_2;

/**
 * Binds MessageViewHolder fields by delegating to MessageCardViewHolderBinder with the given
 * finder and source.
 */
public final class CardHomePagePagerV4Adapter$MessageViewHolder_ViewBinder
  implements c_2<CardHomePagePagerV4Adapter.MessageViewHolder>
{
  @Override
  public Unbinder a(b_2 finder, CardHomePagePagerV4Adapter.MessageViewHolder holder, Object source)
  {
    return new MessageCardViewHolderBinder<>(holder, finder, source);
  }
}
