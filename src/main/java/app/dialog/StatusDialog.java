/*
 * Builds a custom alert dialog with a title, a message and three buttons: revoke, cancel, and an
 * action button whose label and behaviour come from setAction. The revoke and cancel buttons are
 * styled and wired in the constructor. Their listeners read the dialog's public callback field,
 * and a non-null callback must be a RequestsListFragment because every handler casts it to that
 * type. Until setAction is called, the action button gets no text and no listener from this class.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.text.spans.FormattedText;
import app.text.spans.TypeFaceFormatter;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

import app.underage.ui2.RequestsListFragment;

import sybevel.posteapp.appposteid.R;

public class StatusDialog extends AlertDialog {
    public Context context;
    public DialogCallback callback;
    public CustomTextView titleView;
    public CustomTextView messageView;
    public CustomButton revokeButton;
    public CustomButton actionButton;
    public CustomButton cancelButton;

    public StatusDialog(Context context, DialogCallback callback) {
        // A theme id of 0 makes the dialog fall back to the context's default alert-dialog theme.
        super(context, 0);

        this.context = context;
        this.callback = callback;

        // The layout is inflated with no parent, so it is attached only through setView at the end
        // of the constructor.
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.dialog_post_id, null);

        titleView = dialogView.findViewById(R.id.dialog_title);
        messageView = dialogView.findViewById(R.id.dialog_messageFC);

        actionButton = dialogView.findViewById(R.id.action_button);
        revokeButton = dialogView.findViewById(R.id.revoke_button);
        FormattedText formattedText = new FormattedText(context.getResources().getString(R.string.lbl_alert_dialog_request_transfer_revoke));
        // The bold font span runs from index 0 to the text length, so it covers the whole label.
        // For a 7-character label it spans 0 to 7.
        TypeFaceFormatter texaBold = new TypeFaceFormatter("fonts/Texta-Bold.otf", 0, formattedText.text.length());
        formattedText.addFormatter(texaBold);
        revokeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        revokeButton.setTextColor(Color.RED);
        revokeButton.setText(formattedText.buildSpannableString(this.context));
        // The listener holds this dialog, so a click reaches both the callback and dismiss.
        revokeButton.setOnClickListener(new RevokeClickListener(this));

        cancelButton = dialogView.findViewById(R.id.btn_cancel);
        // The variables used for the revoke label are reused here for the cancel label, with a new
        // text and span length.
        formattedText = new FormattedText(context.getResources().getString(R.string.lbl_dialogBtnCancel));
        texaBold = new TypeFaceFormatter("fonts/Texta-Bold.otf", 0, formattedText.text.length());
        formattedText.addFormatter(texaBold);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        cancelButton.setTextColor(this.context.getResources().getColor(R.color.newDGREY));
        cancelButton.setText(formattedText.buildSpannableString(this.context));
        cancelButton.setOnClickListener(new CancelClickListener(this));

        // The inflated view has to be set before the dialog is shown, or AlertDialog displays none
        // of these widgets.
        setView(dialogView);
    }

    /**
     * Styles the action button like the others and sets its click behaviour from the given label.
     * The label is compared again at click time, not when this method is called.
     */
    public void setAction(final String action) {
        FormattedText formattedText = new FormattedText(action);
        TypeFaceFormatter texaBold = new TypeFaceFormatter("fonts/Texta-Bold.otf", 0, formattedText.text.length());
        formattedText.addFormatter(texaBold);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        actionButton.setTextColor(this.context.getResources().getColor(R.color.newDGREY));
        actionButton.setText(formattedText.buildSpannableString(this.context));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is matched case-insensitively against the suspension and reactivation
                // strings. Any other label makes the click do nothing, and the dialog stays open.
                if(action.equalsIgnoreCase(context.getString(R.string.action_suspension))) {
                    if(callback != null) {
                        ((RequestsListFragment) callback).confirmSuspension("sospendere");
                    }

                    dismiss();
                }
                else if(action.equalsIgnoreCase(context.getString(R.string.action_reactivation))) {
                    if(callback != null) {
                        ((RequestsListFragment) callback).confirmActivation("riattivare");
                    }

                    dismiss();
                }
            }
        });
    }

    /**
     * Confirmations the dialog's buttons request; each method receives a fixed action string.
     */
    public interface DialogCallback {
        void confirmRevocation(String action);

        void confirmActivation(String action);

        void confirmSuspension(String action);
    }
}
