/*
 * Binds an AuthorizationHistoryV4Adapter.ViewHolder by passing the holder, finder and source to a
 * new HistoryItemUnbinder, which is returned as the Unbinder for that binding.
 */
package sybevel.posteapp.appposteid.home;

import butterknife.Unbinder;

import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import app.home.support.HistoryItemUnbinder;

public final class AuthorizationHistoryV4Adapter$ViewHolder_ViewBinder implements ViewBinder<AuthorizationHistoryV4Adapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, AuthorizationHistoryV4Adapter.ViewHolder target, Object source) {
    return new HistoryItemUnbinder<>(target, finder, source);
  }
}
