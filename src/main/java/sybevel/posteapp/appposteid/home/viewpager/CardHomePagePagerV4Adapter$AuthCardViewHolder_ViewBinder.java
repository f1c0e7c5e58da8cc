package sybevel.posteapp.appposteid.home.viewpager;

import ui.cards.binding.AuthCardViewHolderBinder;

import butterknife.Unbinder;

import e.a.b_2;
import e.a.c_2;

/**
 * Binds AuthCardViewHolder fields by delegating to AuthCardViewHolderBinder with the given finder
 * and source.
 */
public final class CardHomePagePagerV4Adapter$AuthCardViewHolder_ViewBinder
  implements c_2<CardHomePagePagerV4Adapter.AuthCardViewHolder>
{
  @Override
  public Unbinder a(b_2 finder, CardHomePagePagerV4Adapter.AuthCardViewHolder holder, Object source)
  {
    return new AuthCardViewHolderBinder<>(holder, finder, source);
  }
}
