/*
 * Connects PromoMessagesFragmentDialog to ButterKnife: bind passes the dialog, finder and source
 * into a new PromoMessagesDialogBinding and returns it as the Unbinder.
 */
package sybevel.posteapp.appposteid.promomessages;

import app.promo.PromoMessagesDialogBinding;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class PromoMessagesFragmentDialog_ViewBinder implements ViewBinder<PromoMessagesFragmentDialog> {

  @Override
  public Unbinder bind(Finder finder, PromoMessagesFragmentDialog target, Object source) {
    return new PromoMessagesDialogBinding<>(target, finder, source);
  }
}
