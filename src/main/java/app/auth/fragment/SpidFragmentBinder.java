/*
 * ButterKnife-style binder for the SPID authorization fragment. The constructor looks up five
 * required views by id and casts them into the target's fields: four TextViews and the SPID logo
 * ImageView. unbind clears those fields and drops the target, so it works only once.
 */
package app.auth.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Finder;

import butterknife.Unbinder;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.authorize.AuthorizeV4Fragment;

public class SpidFragmentBinder<T extends AuthorizeV4Fragment> implements Unbinder {
  public T target;

  public SpidFragmentBinder(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // findRequiredView fails when the view is absent. The description string identifies the field
    // in that error.
    view = finder.findRequiredView(source, R.id.authCardContentTV, "field 'authCardContentTV'");
    target.authCardContentTV = finder.castView(view, R.id.authCardContentTV, "field 'authCardContentTV'", TextView.class);
    view = finder.findRequiredView(source, R.id.authCardTimeTV, "field 'authCardTimeTV'");
    target.authCardTimeTV = finder.castView(view, R.id.authCardTimeTV, "field 'authCardTimeTV'", TextView.class);
    view = finder.findRequiredView(source, R.id.authCardDateTV, "field 'authCardDateTV'");
    target.authCardDateTV = finder.castView(view, R.id.authCardDateTV, "field 'authCardDateTV'", TextView.class);
    view = finder.findRequiredView(source, R.id.autDenyTV, "field 'autDenyTV'");
    target.autDenyTV = finder.castView(view, R.id.autDenyTV, "field 'autDenyTV'", TextView.class);
    view = finder.findRequiredView(source, R.id.authCardLogoSpidIV, "field 'authCardLogoSpidIV'");
    target.authCardLogoSpidIV = finder.castView(view, R.id.authCardLogoSpidIV, "field 'authCardLogoSpidIV'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is nulled below, so calling unbind twice throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.authCardContentTV = null;
    target.authCardTimeTV = null;
    target.authCardDateTV = null;
    target.autDenyTV = null;
    target.authCardLogoSpidIV = null;

    // Dropping the target marks this binder as spent.
    this.target = null;
  }
}
