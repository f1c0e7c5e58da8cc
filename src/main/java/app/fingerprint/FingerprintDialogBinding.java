/*
 * Binds the fingerprint dialog fragment's views and click handlers with ButterKnife's Finder. The
 * constructor looks up each required view by id, stores it in the fragment's fields and attaches
 * debounced click listeners, keeping each clickable view so unbind can detach it. Three buttons
 * call fragment methods. The two "not now" buttons act here: they tell the parent host fingerprint
 * was declined, notify the optional listener and dismiss, and one of them first clears the stored
 * fingerprint preferences. unbind may run only once; it nulls the fragment fields, removes the
 * listeners and drops the target.
 */
package app.fingerprint;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.fingerprint.FingerprintAuthenticationDialogFragment;

public class FingerprintDialogBinding<T extends FingerprintAuthenticationDialogFragment> implements Unbinder {
    /**
     * Held until unbind. Null means the bindings are already cleared.
     */
    public T target;

    public View enableFingerprintView;
    public View cancelView;
    public View okView;
    public View dismissView;
    public View notShowAgainView;

    public FingerprintDialogBinding(final T target, Finder finder, Object source) {
        this.target = target;

        View view;
        // findRequiredView throws when the id is absent from the layout instead of returning null,
        // and the description string names the field in that error.
        view = finder.findRequiredView(source, R.id.iconIV, "field 'fingerprintIcon'");
        // castView also checks that the found view has the expected class.
        target.fingerprintIcon = finder.castView(view, R.id.iconIV, "field 'fingerprintIcon'", ImageView.class);
        view = finder.findRequiredView(source, R.id.fingerprint_container_rl, "field 'fingerprintContainer'");
        target.fingerprintContainer = finder.castView(view, R.id.fingerprint_container_rl, "field 'fingerprintContainer'", RelativeLayout.class);
        view = finder.findRequiredView(source, R.id.fingerprint_enroll_button, "field 'enableFingerprintBtn' and method 'enableFingerPrintClick'");
        target.enableFingerprintBtn = finder.castView(view, R.id.fingerprint_enroll_button, "field 'enableFingerprintBtn'", Button.class);
        enableFingerprintView = view;
        // The debouncing listener ignores a click that comes right after another, so rapid taps
        // run the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.enableFingerPrintClick();
            }
        });

        view = finder.findRequiredView(source, R.id.fingerprint_enroll_rl, "field 'fingerprintEnrollRL'");
        target.fingerprintEnrollRL = finder.castView(view, R.id.fingerprint_enroll_rl, "field 'fingerprintEnrollRL'", RelativeLayout.class);

        view = finder.findRequiredView(source, R.id.fingerprint_auth_rl, "field 'fingerprintUserAuthRL'");
        target.fingerprintUserAuthRL = finder.castView(view, R.id.fingerprint_auth_rl, "field 'fingerprintUserAuthRL'", RelativeLayout.class);

        view = finder.findRequiredView(source, R.id.fingerprint_auth_cancel_button, "field 'fingerprintUserAuthCancelBtn' and method 'dismissFingerprintCancelClick'");
        target.fingerprintUserAuthCancelBtn = finder.castView(view, R.id.fingerprint_auth_cancel_button, "field 'fingerprintUserAuthCancelBtn'", Button.class);
        cancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.dismissFingerprintCancelClick();
            }
        });

        view = finder.findRequiredView(source, R.id.fingerprint_auth_ok_button, "field 'fingerprintUserAuthOkBtn' and method 'dismissFingerprintOKClick'");
        target.fingerprintUserAuthOkBtn = finder.castView(view, R.id.fingerprint_auth_ok_button, "field 'fingerprintUserAuthOkBtn'", Button.class);
        okView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.dismissFingerprintOKClick();
            }
        });

        view = finder.findRequiredView(source, R.id.status_tv, "field 'fingerprintUserAuthTV'");
        target.fingerprintUserAuthTV = finder.castView(view, R.id.status_tv, "field 'fingerprintUserAuthTV'", TextView.class);

        // This button has no fragment field. Only its listener is bound, so the view is kept here
        // for unbind to detach.
        view = finder.findRequiredView(source, R.id.fingerprint_not_now_button, "method 'dismissAndDeleteFingerprintClick'");
        dismissView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                ((FingerprintHost) target.getParentFragment()).onFingerprintDeclined();
                // The listener is optional, but the parent fragment must implement FingerprintHost
                // for the cast above to succeed.
                if (target.listener != null)
                    target.listener.onFingerprintDeleted();
                // A failure while dismissing is ignored, so the click handler still completes.
                try {
                    target.dismiss();
                } catch (Exception ex) {
                    String line = "" + ex.getLocalizedMessage();
                }
            }
        });

        view = finder.findRequiredView(source, R.id.fingerprint_not_now_deact_button, "method 'notShowMeAgainFingerprintClick'");
        notShowAgainView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Unlike the plain "not now" button, this one first turns fingerprint off and
                // stops future enroll prompts.
                FingerprintHelper.clearFingerprintPrefs(target.getContext());
                ((FingerprintHost) target.getParentFragment()).onFingerprintDeclined();
                if (target.listener != null)
                    target.listener.onFingerprintDeleted();
                try {
                    target.dismiss();
                } catch (Exception ex) {
                    String line = "" + ex.getLocalizedMessage();
                }
            }
        });

    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because the first one nulls the target at its end.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        target.fingerprintIcon = null;
        target.fingerprintContainer = null;
        target.enableFingerprintBtn = null;
        target.fingerprintEnrollRL = null;
        target.fingerprintUserAuthRL = null;
        target.fingerprintUserAuthCancelBtn = null;
        target.fingerprintUserAuthOkBtn = null;
        target.fingerprintUserAuthTV = null;
        // Listeners are removed before the references are dropped, so these views can no longer
        // call into the fragment.
        enableFingerprintView.setOnClickListener(null);
        enableFingerprintView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
        okView.setOnClickListener(null);
        okView = null;
        dismissView.setOnClickListener(null);
        dismissView = null;
        notShowAgainView.setOnClickListener(null);
        notShowAgainView = null;

        this.target = null;
    }
}
