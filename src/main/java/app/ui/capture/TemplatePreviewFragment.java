/*
 * Shows a user's shot beside a template image with a label, plus retry and accept buttons wired to
 * the host's TemplatePreviewListener. newInstance stores the bitmaps and texts in plain fields.
 * onResume fills the views and binds the buttons; when a warning text is set, it also shows a
 * non-cancelable dialog whose close button uses DismissDialogListener. onPause unbinds the buttons
 * and dismisses the dialog, so the warning appears again on every resume.
 */
package app.ui.capture;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.storage.richtext.RichText;

import it.sybevel.mobile.mrtd.R;

public class TemplatePreviewFragment extends Fragment {

    public static final String TAG = TemplatePreviewFragment.class.getSimpleName();

    public TemplatePreviewListener listener;
    public RichText label;
    public RichText warningLabel;
    public Bitmap template, userShot;

    public ImageView userShotView;
    public ImageView templateView;
    public ImageView retryButton;
    public ImageView acceptButton;
    public TextView previewText;

    /**
     * Shared with DismissDialogListener; null when no dialog has been built or building it failed.
     */
    public AlertDialog warningDialog;

    public static TemplatePreviewFragment newInstance(Bitmap userShot, Bitmap template, RichText label) {
        TemplatePreviewFragment f = new TemplatePreviewFragment();
        f.userShot = userShot;
        f.template = template;
        f.label = label;
        // A null warning means onResume never builds the dialog.
        f.warningLabel = null;
        return f;
    }

    /**
     * Same as the three-argument form, plus a warning shown in a dialog on each resume.
     */
    public static TemplatePreviewFragment newInstance(Bitmap userShot, Bitmap template, RichText label, RichText warning) {
        TemplatePreviewFragment f = new TemplatePreviewFragment();
        f.userShot = userShot;
        f.template = template;
        f.label = label;
        f.warningLabel = warning;
        return f;
    }

    public interface TemplatePreviewListener {
        void onAccept();

        void onRetry();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TemplatePreviewListener, or attaching throws.
        if (context instanceof TemplatePreviewFragment.TemplatePreviewListener) {
            listener = (TemplatePreviewFragment.TemplatePreviewListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PreviewCompletedInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wt_preview, container, false);

        ConstraintLayout root = view.findViewById(R.id.constrLayoutCL);
        retryButton = view.findViewById(R.id.retryIV);
        acceptButton = view.findViewById(R.id.acceptIV);
        userShotView = view.findViewById(R.id.prUSerShotIV);
        templateView = view.findViewById(R.id.prTemplateIV);
        previewText = (TextView) view.findViewById(R.id.textPreview);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        retryButton.setOnClickListener(null);
        acceptButton.setOnClickListener(null);
        // Dismissing on pause keeps the dialog from outliving the visible fragment; the next
        // resume builds a new one since warningLabel is unchanged.
        if (warningDialog != null && warningDialog.isShowing()) {
            warningDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Null bitmaps leave the image views as inflated.
        if (userShot != null) {
            userShotView.setImageBitmap(userShot);
        }
        if (template != null) {
            templateView.setImageBitmap(template);
        }

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TemplatePreviewFragment.TemplatePreviewListener listener = TemplatePreviewFragment.this.listener;
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local copy, since onDetach can null the field.
                TemplatePreviewFragment.TemplatePreviewListener listener = TemplatePreviewFragment.this.listener;
                if (listener != null) {
                    listener.onAccept();
                }
            }
        });
        // Label and warning both need a context, so they are skipped while detached.
        if (getActivity() != null) {
            if (label != null) {
                previewText.setText(label.toSpannableString(getActivity()));
            }
            if (warningLabel != null) {
                Dialog dialog = warningDialog;
                // Prevents stacking a second dialog if one from an earlier resume is still
                // showing.
                if (dialog == null || !dialog.isShowing()) {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Attenzione");
                        View view = getLayoutInflater().inflate(R.layout.info_dialog_custom, null);
                        builder.setView(view);
                        ((TextView)view.findViewById(R.id.infoTextTV)).setText(warningLabel.toSpannableString(getContext()));
                        Button closeButton = (Button)view.findViewById(R.id.infoCloseBtn);
                        closeButton.setText("Ho capito");
                        // The listener reads warningDialog at click time, so creating it before
                        // the assignment below works.
                        closeButton.setOnClickListener(new DismissDialogListener(this));
                        warningDialog = builder.create();
                        // Not cancelable, so back presses or outside taps leave it open; only the
                        // close button dismisses it.
                        warningDialog.setCancelable(false);
                        warningDialog.show();

                    } catch (Exception e) {
                        // Any failure while building or showing clears the field, so the next
                        // resume tries again and the close listener sees no dialog.
                        warningDialog = null;
                        e.printStackTrace();
                    }
                }
            }
        }

    }

}
