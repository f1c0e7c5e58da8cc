/*
 * Looks up the four text views of a history row in a source view through the Butter Knife finder
 * and stores them in the holder's fields, then clears those fields on unbind. The constructor must
 * run before unbind, and unbind can succeed only once, because it nulls its own target and a
 * second call throws.
 */
package app.home.support;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Finder;

import sybevel.posteapp.appposteid.home.AuthorizationHistoryV4Adapter;

public class HistoryItemUnbinder<T extends AuthorizationHistoryV4Adapter.ViewHolder> implements Unbinder {
  public T target;

  public HistoryItemUnbinder(T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent and castView fails on the wrong type, so a row
    // layout missing any of the four views fails here at construction rather than later at use.
    view = finder.findRequiredView(source, 2131296568, "field 'homeListItemTitleTV'");
    target.homeListItemTitleTV = finder.castView(view, 2131296568, "field 'homeListItemTitleTV'", TextView.class);
    view = finder.findRequiredView(source, 2131296564, "field 'homeListItemDateTV'");
    target.homeListItemDateTV = finder.castView(view, 2131296564, "field 'homeListItemDateTV'", TextView.class);
    view = finder.findRequiredView(source, 2131296567, "field 'homeListItemTimeTV'");
    target.homeListItemTimeTV = finder.castView(view, 2131296567, "field 'homeListItemTimeTV'", TextView.class);
    view = finder.findRequiredView(source, 2131296565, "field 'homeListItemResultTV'");
    target.homeListItemResultTV = finder.castView(view, 2131296565, "field 'homeListItemResultTV'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, which would otherwise touch a holder that was already
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.homeListItemTitleTV = null;
    target.homeListItemDateTV = null;
    target.homeListItemTimeTV = null;
    target.homeListItemResultTV = null;

    this.target = null;
  }
}
