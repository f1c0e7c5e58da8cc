/*
 * Password change form with old, new and repeated new password fields, a username field and a
 * proceed button. onCreateView binds the views through ButterKnife and attaches a watcher to each
 * password field. The watcher enables proceed only while isFormReady holds. It also takes the
 * username from the arguments and builds a bullet list from AppState.serviceNames. onResume styles
 * the toolbar, shows that list, locks the username field when a username was passed in and checks
 * the button state again. The host activity must implement ChangePasswdInteractionListener, and it
 * is held from onAttach to onDetach.
 */
package sybevel.posteapp.appposteid.passwordchange;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditPassword;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import app.support.AppState;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.CommonBaseAct;
import sybevel.posteapp.appposteid.webview.WebViewAct;

/**
 * Fragment used for changing SPID password
 */
public class ChangePasswdFragment extends Fragment {

    public final static String TAG = ChangePasswdFragment.class.getSimpleName();
    /**
     * An empty or null value means no username was passed in; onResume then leaves the field
     * editable.
     */
    public String username="";

    public ChangePasswdFragment() {
        // Required empty public constructor
    }

    public ChangePasswdInteractionListener listener;
    public PosteEditPassword changePasswdOldPwdPET;
    public PosteEditPassword changePasswdNewPwdPET;
    public PosteEditPassword changePasswdNewPwdRepeatPET;
    public CustomButton changePasswdPoceedBT;
    public TextView changePasswdDescriptionTV;
    public PosteEditText changePasswordUsernamePid;
    public Unbinder unbinder;

    /**
     * Stays empty when AppState.serviceNames is null, so the description then shows an empty text.
     */
    public String bulletText = "";

    /**
     * A new instance is attached to each password field, and a change in any one field checks all
     * three again.
     */
    public class PasswordTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isFormReady())
                changePasswdPoceedBT.setCustomEnabled(true);
            else
                changePasswdPoceedBT.setCustomEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Returns true only when all three password fields exist and hold non-empty text. It does not
     * compare the new password with the repeated one and does not look at the username field. For
     * example, old "a", new "b" and repeat "c" gives true.
     */
    public final boolean isFormReady() {
        // The fields are null until ButterKnife binds them, so any check before onCreateView gives
        // false.
        if (changePasswdOldPwdPET == null || changePasswdNewPwdPET == null || changePasswdNewPwdRepeatPET == null)
            return false;

        if (changePasswdOldPwdPET.getText() == null || changePasswdNewPwdPET.getText() == null || changePasswdNewPwdRepeatPET.getText() == null)
            return false;

        if (changePasswdOldPwdPET.getText().toString() == null || "".equals(changePasswdOldPwdPET.getText().toString()))
            return false;

        if (changePasswdNewPwdPET.getText().toString() == null || "".equals(changePasswdNewPwdPET.getText().toString()))
            return false;

        if (changePasswdNewPwdRepeatPET.getText().toString() == null || "".equals(changePasswdNewPwdRepeatPET.getText().toString()))
            return false;

        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The ClassCastException thrown below is caught at once, so a host that does not implement
        // the interface leaves listener null and does not stop attachment.
        try {
            if (context instanceof ChangePasswdInteractionListener) {
                this.listener = (ChangePasswdInteractionListener) context;
            } else {
                throw new ClassCastException(context.toString() + " must implement ChangePasswdInteractionListener");
            }
        } catch (ClassCastException cce) {

        }
    }

    public void onClickForgottenPassword() {
        // Below KitKat the page opens through AppUtils instead of the in-app WebViewAct.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // getActivity is null once the fragment is detached; in that case nothing is opened.
            if (getActivity() != null)
                AppUtils.openRecoverCredentialsPage(getActivity());
        } else {
            Intent intent = new Intent(getActivity(), WebViewAct.class);
            // WebViewAct receives the page key under the "PAGE" extra.
            intent.putExtra("PAGE", "RECUPERO_CREDENZIALI_PAGE_KEY");
            startActivity(intent);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(2131492947, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The watchers must be added after bind, because bind is what assigns these fields.
        changePasswdOldPwdPET.addTextWatcher(new PasswordTextWatcher());
        changePasswdNewPwdPET.addTextWatcher(new PasswordTextWatcher());
        changePasswdNewPwdRepeatPET.addTextWatcher(new PasswordTextWatcher());
        String pid = "";
        if(getArguments()!=null)
        {
            // getString returns null if the key is missing; username is then null, and onResume
            // handles that as editable.
            pid = getArguments().getString("USERNAME_SPID");
        }
        username = pid;

        AppState appState = AppState.getInstance();
        if (appState.serviceNames != null) {
            StringBuilder stringBuilder = new StringBuilder();

            for (String s :  appState.serviceNames) {
                // Each name becomes one line; for example, ["A","B"] gives "• A\n• B\n".
                stringBuilder.append("• " + s + "\n");
            }
            bulletText = stringBuilder.toString();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound view references when the view is torn down; the unbinder is null if
        // onCreateView never ran.
        if (unbinder != null)
            unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks cannot reach an activity the fragment has left.
        this.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast expects the host to be a BaseAct.
        CommonBaseAct baseActivity = (BaseAct) getActivity();
        if (baseActivity != null) {
            PosteToolbar toolbar = baseActivity.getToolbar();
            if (toolbar != null) {
                toolbar.setTitleText(getString(2131755373));
                toolbar.setBackgroundColor(2131099734);
                toolbar.setVisibility(View.VISIBLE);
            }
        }

        changePasswdDescriptionTV.setText(bulletText);

        // A username that was passed in is shown read-only; otherwise the user must type one.
        if(username != null && !username.equals(""))
        {
            changePasswordUsernamePid.setText(username);
            changePasswordUsernamePid.setEditable(false);
        }
        else
        {
            changePasswordUsernamePid.setEditable(true);
        }

        // Fields may already hold text after a restore, and no watcher fired for it, so the button
        // state is set here.
        if (isFormReady())
            changePasswdPoceedBT.setCustomEnabled(true);
        else
            changePasswdPoceedBT.setCustomEnabled(false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // One tracking event for each view creation, so it is sent again when the view is
        // recreated.
        AppUtils.sendTrackingEvent(getString(2131755162), getString(2131755163), getString(2131755289));
    }

    /**
     * Implemented by the hosting activity, which is ChangePasswdAct.
     */
    public interface ChangePasswdInteractionListener {
        void goToLogin();
        void showMultiuseConfirmation();
        void showErrorDialog(String msg);
    }
}
