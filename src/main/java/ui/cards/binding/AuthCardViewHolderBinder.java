/*
 * Binds the text views, logo image and two action buttons of an authorization card view holder
 * through a ButterKnife Finder, and nulls them again on unbind. No click listeners are set here,
 * so unbind only has to clear fields and the target reference.
 */
package ui.cards.binding;

import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import sybevel.posteapp.appposteid.home.viewpager.CardHomePagePagerV4Adapter;

/**
 * T may be any subtype of AuthCardViewHolder, since only the fields declared on that holder are
 * written.
 */
public class AuthCardViewHolderBinder<T extends CardHomePagePagerV4Adapter.AuthCardViewHolder> implements Unbinder {
  public T target;

  /**
   * Every lookup is required. findRequiredView fails on a missing view and castView fails on a
   * view of the wrong class, so construction stops at the first failure and leaves earlier fields
   * set.
   */
  public AuthCardViewHolderBinder(final T target, Finder finder, Object source) {
    this.target = target;

    target.cardAuthTitleTV = finder.castView(finder.findRequiredView(source, 2131296346, "field 'cardAuthTitleTV'"), 2131296346, "field 'cardAuthTitleTV'", CustomTextView.class);
    target.cardAuthLogoSpidIV = finder.castView(finder.findRequiredView(source, 2131296343, "field 'cardAuthLogoSpidIV'"), 2131296343, "field 'cardAuthLogoSpidIV'", ImageView.class);
    target.cardAuthTimeTV = finder.castView(finder.findRequiredView(source, 2131296345, "field 'cardAuthTimeTV'"), 2131296345, "field 'cardAuthTimeTV'", CustomTextView.class);
    target.cardAuthDateTV = finder.castView(finder.findRequiredView(source, 2131296340, "field 'cardAuthDateTV'"), 2131296340, "field 'cardAuthDateTV'", CustomTextView.class);
    target.authCardContentTV = finder.castView(finder.findRequiredView(source, 2131296303, "field 'authCardContentTV'"), 2131296303, "field 'authCardContentTV'", CustomTextView.class);
    target.cardAuthAuthorizeBT = finder.castView(finder.findRequiredView(source, 2131296338, "field 'cardAuthAuthorizeBT'"), 2131296338, "field 'cardAuthAuthorizeBT'", CustomButton.class);
    target.cardAuthDenyBT = finder.castView(finder.findRequiredView(source, 2131296341, "field 'cardAuthDenyBT'"), 2131296341, "field 'cardAuthDenyBT'", CustomButton.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The first unbind clears target, so a second call throws; unbind must run exactly once per
    // binder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.cardAuthTitleTV = null;
    target.cardAuthLogoSpidIV = null;
    target.cardAuthTimeTV = null;
    target.cardAuthDateTV = null;
    target.authCardContentTV = null;
    target.cardAuthAuthorizeBT = null;
    target.cardAuthDenyBT = null;

    // Dropping the reference lets the view holder be collected even if this binder is still
    // referenced.
    this.target = null;
  }
}
