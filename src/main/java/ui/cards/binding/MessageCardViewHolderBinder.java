/*
 * Binds the title and content text views, image and two buttons of a message card view holder
 * through a ButterKnife Finder, and nulls them on unbind. No listeners are attached, so binding
 * and unbinding only touch fields on the target.
 */
package ui.cards.binding;

import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import sybevel.posteapp.appposteid.home.viewpager.CardHomePagePagerV4Adapter;

public class MessageCardViewHolderBinder<T extends CardHomePagePagerV4Adapter.MessageViewHolder> implements Unbinder {
  public T target;

  /**
   * Each view is required and type-checked. A missing or wrongly typed view stops construction at
   * that point, with earlier fields already assigned.
   */
  public MessageCardViewHolderBinder(final T target, Finder finder, Object source) {
    this.target = target;

    target.cardMsgTitleTV = finder.castView(finder.findRequiredView(source, 2131296350, "field 'cardMsgTitleTV'"), 2131296350, "field 'cardMsgTitleTV'", CustomTextView.class);
    target.cardMsgContentTextTV = finder.castView(finder.findRequiredView(source, 2131296348, "field 'cardMsgContentTextTV'"), 2131296348, "field 'cardMsgContentTextTV'", CustomTextView.class);
    target.msgCardImageIV = finder.castView(finder.findRequiredView(source, 2131296674, "field 'msgCardImageIV'"), 2131296674, "field 'msgCardImageIV'", ImageView.class);
    target.cardMsgMoreBtn = finder.castView(finder.findRequiredView(source, 2131296349, "field 'cardMsgMoreBtn'"), 2131296349, "field 'cardMsgMoreBtn'", Button.class);
    target.cardMsgCloseBtn = finder.castView(finder.findRequiredView(source, 2131296347, "field 'cardMsgCloseBtn'"), 2131296347, "field 'cardMsgCloseBtn'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The first unbind clears target, so a repeated call throws rather than silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.cardMsgTitleTV = null;
    target.cardMsgContentTextTV = null;
    target.msgCardImageIV = null;
    target.cardMsgMoreBtn = null;
    target.cardMsgCloseBtn = null;

    // Clearing target here also arms the check above for any later call.
    this.target = null;
  }
}
