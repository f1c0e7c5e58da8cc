/*
 * Binds the promo dialog's six views. The constructor looks each id up in source through the
 * Finder and casts it into the matching field of target. unbind sets those fields, and this
 * binding's own target, back to null. Each binding can be unbound only once, since a second unbind
 * throws.
 */
package app.promo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.viewpagerindicator.CirclePageIndicator;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.promomessages.PromoMessagesFragmentDialog;

/**
 * Binding ButterKnife (runtime) per PromoMessagesFragmentDialog.
 * Effettua findViewById / cast delle viste del layout e consente di azzerare i riferimenti in unbind().
 */
public class PromoMessagesDialogBinding<T extends PromoMessagesFragmentDialog> implements Unbinder {
    /**
     * Non-null from construction until unbind; null afterwards marks the binding as spent.
     */
    public T target;

    public PromoMessagesDialogBinding(T target, Finder finder, Object source) {
        this.target = target;

        View view;
        // findRequiredView fails when the id is missing from source, and castView fails when the
        // view is not of the given class. The quoted field text names the field in that error. The
        // target's fields are written directly, so they must be accessible from this class.
        view = finder.findRequiredView(source, R.id.promo_messages_fragment_dialog_viewpager, "field 'viewPager'");
        target.viewPager = finder.castView(view, R.id.promo_messages_fragment_dialog_viewpager, "field 'viewPager'", ViewPager.class);
        view = finder.findRequiredView(source, R.id.promo_messages_fragment_dialog_circles_pi, "field 'messageDetailIndicatorPI'");
        target.messageDetailIndicatorPI = finder.castView(view, R.id.promo_messages_fragment_dialog_circles_pi, "field 'messageDetailIndicatorPI'", CirclePageIndicator.class);
        view = finder.findRequiredView(source, R.id.promo_messages_fragment_dialog_top_header_title_tv, "field 'messageDetailTitleTV'");
        target.messageDetailTitleTV = finder.castView(view, R.id.promo_messages_fragment_dialog_top_header_title_tv, "field 'messageDetailTitleTV'", TextView.class);
        view = finder.findRequiredView(source, R.id.promo_messages_fragment_dialog_image_imageview, "field 'messageDetailImageIV'");
        target.messageDetailImageIV = finder.castView(view, R.id.promo_messages_fragment_dialog_image_imageview, "field 'messageDetailImageIV'", ImageView.class);
        view = finder.findRequiredView(source, R.id.promo_messages_fragment_dialog_dont_show_me_again_tv, "field 'messageDetailDontShowMeAgainTV'");
        target.messageDetailDontShowMeAgainTV = finder.castView(view, R.id.promo_messages_fragment_dialog_dont_show_me_again_tv, "field 'messageDetailDontShowMeAgainTV'", TextView.class);
        view = finder.findRequiredView(source, R.id.promo_messages_fragment_dialog_top_header_close_iv, "field 'messageDetailCloseIV'");
        target.messageDetailCloseIV = finder.castView(view, R.id.promo_messages_fragment_dialog_top_header_close_iv, "field 'messageDetailCloseIV'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // After the first unbind, target is null, so a second call throws instead of passing
        // silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.viewPager = null;
        target.messageDetailIndicatorPI = null;
        target.messageDetailTitleTV = null;
        target.messageDetailImageIV = null;
        target.messageDetailDontShowMeAgainTV = null;
        target.messageDetailCloseIV = null;

        // Cleared last, so this binding no longer holds the dialog once its views are released.
        this.target = null;
    }
}
