package sybevel.posteapp.appposteid.home;

import butterknife.Unbinder;

import binding.api.ViewBinder;
import binding.api.Binder;

import app.home.support.HistoryItemUnbinder;

/**
 * Binding and unbinding of the row holder's views are both handed to HistoryItemUnbinder.
 */
public final class AuthorizationHistoryV4Adapter$ViewHolder_ViewBinder implements Binder<AuthorizationHistoryV4Adapter.ViewHolder> {
  @Override
  public Unbinder bind(ViewBinder finder, AuthorizationHistoryV4Adapter.ViewHolder target, Object source) {
    return new HistoryItemUnbinder<>(target, finder, source);
  }
}
