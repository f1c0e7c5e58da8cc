/*
 * Dialog fragment with no title bar that shows a header and body from a DialogData passed in its
 * arguments, plus a close icon that dismisses it. The views are bound by ButterKnife in
 * onCreateView and released in onDestroyView. If the arguments or the DialogData are missing, it
 * dismisses itself and returns no view.
 */
package sybevel.posteapp.appposteid.customdialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import app.dialog.DialogData;

public class CustomDialogFrag extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The window background and the no-title feature are set here, on the dialog itself,
            // before any content view is attached to it.
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.getWindow().setBackgroundDrawableResource(2131231019);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;
        }

        public static final String TAG = CustomDialogFrag.class.getSimpleName();

        public TextView customDialogFragContentTV;

        public ImageView customDialogFragCloseIV;

        public Unbinder unbinder;
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View   leView      = inflater.inflate(2131492919, container);
            // Binding fills the view fields used below, so it must come before any setText call.
            // The Unbinder is kept for onDestroyView.
            unbinder = ButterKnife.bind(this, leView);
            if (getArguments() != null && !getArguments().isEmpty() ) {
                // The key includes a trailing space, and callers must store the DialogData under
                // exactly this string.
                if (getArguments().getSerializable("_CONFIG_EXTRA ") != null) {
                    DialogData dialogData =  ((DialogData)getArguments().getSerializable("_CONFIG_EXTRA "));

                    customDialogHeaderTV.setText(dialogData.title);

                    customDialogFragContentTV.setText(dialogData.body);
                    // A non-null bodyText replaces the plain body set just above, but only while
                    // the fragment is attached to an activity, since building the spannable needs
                    // one.
                    if (dialogData.bodyText != null) {
                        if (getActivity() != null) {
                            customDialogFragContentTV.setText(dialogData.bodyText.buildSpannableString(getActivity()));
                        }
                    }

                    customDialogFragCloseIV.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });

                    // A failure while installing the accessibility delegate is printed and
                    // ignored, so the dialog still shows.
                    try {
                        customDialogFragCloseIV.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                            @Override
                            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                                super.onPopulateAccessibilityEvent(host, event);
                                // 32768 is AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, so
                                // the close icon gets its spoken description when accessibility
                                // focus lands on it.
                                if (event.getEventType() == 32768) {
                                    host.setContentDescription(getString(2131755328));
                                }
                            }
                        });
                    } catch (Throwable err) {
                        err.printStackTrace();
                    }

                } else {
                    // A missing DialogData, like missing arguments below, closes the fragment and
                    // returns null instead of a view.
                    dismiss();
                    return null;
                }
            } else {
                dismiss();
                return null;
            }
            return leView;



        }

    public TextView customDialogHeaderTV;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The unbinder is null only if onCreateView never ran.
        if (unbinder != null)
        unbinder.unbind();
    }
    
}
