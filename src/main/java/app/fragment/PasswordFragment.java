/*
 * Collects a new password twice and keeps the submit button enabled only while both fields hold
 * text. On submit it runs validation checks in a fixed order, and the message of the first failing
 * check is the one shown. In enrollment mode it also rejects weak numeric codes and codes made of
 * one repeated character. A valid password is passed to the host's onPasswordConfirmed. A rejected
 * one shows an error dialog that offers to edit the input or to return to login after clearing
 * cookies. The host must be both a BaseAct and a FragmentHost.
 */
package app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditPassword;

import java.util.regex.Pattern;

import app.network.SharedCookieJar;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;

public class PasswordFragment extends Fragment {
    public PosteEditPassword passwordField;
    public PosteEditPassword confirmPasswordField;
    public Button cancelButton;
    public CustomButton submitButton;
    public ScrollView scrollView;

    /**
     * Set from the IS_SH3_ENROLLMENT_KEY argument and stays false when there are no arguments or
     * the key is absent.
     */
    public boolean enrollmentMode = false;

    /**
     * True only when both fields exist and both contain at least one character. The resume hook
     * and the text watcher both use it to enable the submit button.
     */
    public final boolean hasRequiredInput() {
        return passwordField != null && confirmPasswordField != null && passwordField.getText() != null && confirmPasswordField.getText() != null && passwordField.getText().toString() != null && !"".equals(passwordField.getText().toString()) && confirmPasswordField.getText().toString() != null && !"".equals(confirmPasswordField.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_password, container, false);
        BaseAct baseAct = (BaseAct) getActivity();
        baseAct.getToolbar().setTitleText(R.string.label_fragment_pwd);

        // Arguments are read before any check runs, so enrollment mode is already known by the
        // first submit.
        if(getArguments() != null) {
            if(getArguments().containsKey("IS_SH3_ENROLLMENT_KEY")) {
                this.enrollmentMode = getArguments().getBoolean("IS_SH3_ENROLLMENT_KEY");
            }
        }

        passwordField = v.findViewById(R.id.et_pwd);
        confirmPasswordField = v.findViewById(R.id.et_cpwd);
        submitButton = v.findViewById(R.id.btn_confirm);

        // Both fields get the same filter and their own watcher, so an edit to either field
        // re-evaluates the button.
        passwordField.addInputFilter();
        passwordField.addTextWatcher(new PasswordWatcher());

        confirmPasswordField.addInputFilter();
        confirmPasswordField.addTextWatcher(new PasswordWatcher());

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This default message is the one shown when only the enrollment checks fail,
                // because those checks change no message.
                String message = getString(R.string.label_invalidPwd);
                String rawPassword = passwordField.getText().toString();
                String rawConfirmPassword = confirmPasswordField.getText().toString();
                boolean alertRef;
                // Each later check runs only while alertRef is still true, so only the first
                // failure sets the message. For example, "12345" with "123456" reports the
                // password length, not the mismatch.
                if (rawPassword != null && !"".equals(rawPassword) || rawConfirmPassword != null && !"".equals(rawConfirmPassword)) {
                    alertRef = true;
                } else {
                    message = getString(R.string.label_emptyPwds);
                    alertRef = false;
                }
                if (alertRef && (rawPassword == null || "".equals(rawPassword))) {
                    message = getString(R.string.label_emptyPwd);
                    alertRef = false;
                }
                if (alertRef && (rawConfirmPassword == null || "".equals(rawConfirmPassword))) {
                    message = getString(R.string.label_emptyCPwd);
                    alertRef = false;
                }
                // Both fields must contain exactly 6 characters; the password is checked before
                // the confirmation.
                if (alertRef && rawPassword != null && rawPassword.length() != 6) {
                    message = getString(R.string.label_emptyPwdSize);
                    alertRef = false;
                }
                if (alertRef && (rawConfirmPassword != null && rawConfirmPassword.length() != 6)) {
                    message = getString(R.string.label_emptyCPwdSize);
                    alertRef = false;
                }
                // Equality is compared last, after both lengths have passed.
                if (alertRef && rawPassword != null && rawConfirmPassword != null && !rawPassword.equals(rawConfirmPassword)) {
                    message = getString(R.string.label_pwdDifferent);
                    alertRef = false;
                }
                // Enrollment adds two rejections on top of the checks above: codes
                // AppUtils.isInvalidNumericCode reports as invalid, and codes such as "111111".
                if(alertRef && PasswordFragment.this.enrollmentMode) {
                    if(AppUtils.isInvalidNumericCode(rawPassword)) {
                        alertRef = false;
                    }

                    // rifiuta password composte da un solo carattere ripetuto
                    if(Pattern.compile("^(.)\\1+$").matcher(rawPassword).matches()) {
                        alertRef = false;
                    }
                }

                if (alertRef) {
                    // Both fields are switched to hidden display before the text is passed to the
                    // host.
                    passwordField.hidePassword();
                    confirmPasswordField.hidePassword();

                    ((FragmentHost) getActivity()).onPasswordConfirmed(passwordField.getText().toString());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // The edit button's listener is empty; the click only closes the dialog and
                    // leaves the input for the user to correct.
                    builder.setMessage(message).setPositiveButton(R.string.dlg_modifyInsert, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setNegativeButton(R.string.dlg_btnUndo, new DialogInterface.OnClickListener() {
                        // Undo clears cookies, opens the login screen and finishes this activity,
                        // which ends the flow.
                        public void onClick(DialogInterface dialog, int which) {
                            SharedCookieJar.getInstance().clear();
                            Intent i = new Intent(getContext(), LoginAct.class);
                            startActivity(i);
                            getActivity().finish();
                        }
                    });
                    builder.setTitle(R.string.dlg_error);
                    builder.create().show();
                    // Every rejected submit is tracked, whichever check failed.
                    AppUtils.sendTrackingEvent(getString(R.string.ga_catPwdInsertFail), getString(R.string.ga_actPwdInsertFail), getString(R.string.ga_noLabel));
                }
            }
        });
        cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FragmentHost) getActivity()).onBackRequested();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Brings the button in line with text already in the fields on resume, since the watcher
        // reacts only to later edits.
        if (hasRequiredInput()) {
            submitButton.setCustomEnabled(true);
        } else {
            submitButton.setCustomEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.sendTrackingEvent(getString(R.string.ga_catPwdInsert), getString(R.string.ga_actPwdInsert), getString(R.string.ga_noLabel));

        scrollView = (ScrollView) view.findViewById(R.id.scroll_password);
        // Posting defers the scroll until after layout, so fullScroll works with the final content
        // height.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Only onTextChanged acts: on each edit it enables or disables the submit button from the
     * current content of both fields.
     */
    public class PasswordWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (canSubmit(PasswordFragment.this)) {
                submitButton.setCustomEnabled(true);
            } else {
                submitButton.setCustomEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

    /**
     * Static entry point the watcher uses; it returns the same value as hasRequiredInput.
     */
    public static boolean canSubmit(PasswordFragment fragment) {
        return fragment.hasRequiredInput();
    }
}
