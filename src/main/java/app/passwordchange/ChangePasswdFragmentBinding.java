/*
 * Binds the password-change form's views into a ChangePasswdFragment in the ButterKnife style and
 * wires its three click actions. Construction looks up each required view once and stores it in
 * the target's fields. The proceed button validates the four inputs, then either shows an error
 * dialog or sends the change request through Retrofit, whose answer goes to
 * ChangePasswordCallback. unbind undoes the construction by clearing the fields and listeners, and
 * may be called only once.
 */
package app.passwordchange;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditPassword;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;

import java.util.HashMap;
import java.util.Map;

import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.passwordchange.ChangePasswdFragment;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

public class ChangePasswdFragmentBinding<T extends ChangePasswdFragment> implements Unbinder {
  /**
   * Null after unbind; that null is what makes a second unbind throw.
   */
  public T target;

  /**
   * These three keep the proceed button, the cancel button and the forgotten-password view, in
   * that order, so unbind can detach their listeners.
   */
  public View view2131296377;

  public View view2131296369;

  public View view2131296373;

  public ChangePasswdFragmentBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent from source, quoting the description string in
    // its error, and castView fails when the found view is not of the given class.
    target.changePasswordUsernamePid = finder.castView(finder.findRequiredView(source, R.id.ChangePasswd_username, "field 'changePasswordUsernamePid'"), R.id.ChangePasswd_username, "field 'changePasswordUsernamePid'", PosteEditText.class);
    target.changePasswdOldPwdPET = finder.castView(finder.findRequiredView(source, R.id.ChangePasswd_old_pwd, "field 'changePasswdOldPwdPET'"), R.id.ChangePasswd_old_pwd, "field 'changePasswdOldPwdPET'", PosteEditPassword.class);
    target.changePasswdNewPwdPET = finder.castView(finder.findRequiredView(source, R.id.ChangePasswd_new_pwd, "field 'changePasswdNewPwdPET'"), R.id.ChangePasswd_new_pwd, "field 'changePasswdNewPwdPET'", PosteEditPassword.class);
    target.changePasswdNewPwdRepeatPET = finder.castView(finder.findRequiredView(source, R.id.ChangePasswd_repeat_pwd, "field 'changePasswdNewPwdRepeatPET'"), R.id.ChangePasswd_repeat_pwd, "field 'changePasswdNewPwdRepeatPET'", PosteEditPassword.class);
    target.changePasswdDescriptionTV = finder.castView(finder.findRequiredView(source, R.id.ChangePasswd_description, "field 'changePasswdDescriptionTV'"), R.id.ChangePasswd_description, "field 'changePasswdDescriptionTV'", TextView.class);
    view = finder.findRequiredView(source, R.id.ChangePasswd_poceed_button, "field 'changePasswdPoceedBT' and method 'requestChangePassword'");
    target.changePasswdPoceedBT = finder.castView(view, R.id.ChangePasswd_poceed_button, "field 'changePasswdPoceedBT'", CustomButton.class);
    view2131296377 = view;
    // DebouncingOnClickListener ignores further taps until the main thread has moved past the
    // current one, so a quick double tap does not send two requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        String username = target.changePasswordUsernamePid.getText().toString();
        String oldPassword = target.changePasswdOldPwdPET.getText().toString();
        String newPassword = target.changePasswdNewPwdPET.getText().toString();
        String repeatPassword = target.changePasswdNewPwdRepeatPET.getText().toString();
        boolean valid;
        String errorMessage;
        // The checks run in a fixed order and each later one is guarded by valid, so only the
        // first failure's message is kept; with a username but empty old and new passwords, the
        // dialog shows the old-password check's message, not the new-password one.
        if (username != null && !username.equals("")) {
          valid = true;
          errorMessage = "";
        } else {
          errorMessage = target.getString(2131755759);
          valid = false;
        }
        if (valid && (oldPassword == null || oldPassword.equals(""))) {
          errorMessage = target.getString(2131755884);
          valid = false;
        }
        if (valid && (newPassword == null || newPassword.equals(""))) {
          errorMessage = target.getString(2131755868);
          valid = false;
        }
        if (valid && (repeatPassword == null || repeatPassword.equals(""))) {
          errorMessage = target.getString(2131755869);
          valid = false;
        }
        // Reached only when all four fields are non-empty, so newPassword is never null here.
        if (valid && !newPassword.equals(repeatPassword)) {
          errorMessage = target.getString(2131755867);
          valid = false;
        }
        // A username already held by the fragment wins over the typed one; the typed value is
        // copied in only when the field is null or empty, and this happens even if validation
        // failed.
        String currentUserId = target.username;
        if (currentUserId == null || "".equals(currentUserId)) {
          target.username = username;
        }
        if (!valid) {
          AlertDialog.Builder builder = new AlertDialog.Builder(target.getActivity());
          builder.setMessage(errorMessage).setPositiveButton(2131756087, new DialogDismissListener(target));
          builder.setTitle(2131756058);
          builder.create().show();
        } else {
          String userId = target.username;
          if (userId != null && !userId.equals("")) {
            Map<String, Object> params = new HashMap<>();
            // The auth level is sent as the enum constant's ordinal in decimal text, so reordering
            // SpidLevel's constants changes the value sent.
            params.put("authLevel", "" + BaseLoginFragment.SpidLevel.LEVEL_HEADER_VALUE_5.ordinal());
            // userid comes from target.username rather than the typed text, so with a preset
            // username the form's username field is not sent.
            params.put("userid", target.username);
            params.put("password", oldPassword);
            params.put("resource", "");
            params.put("newpassword", newPassword);
            params.put("renewpassword", repeatPassword);
            String request = AppUtils.requestWithParams(target.getContext(), "login", params);
            RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(target.getContext());
            ServerConfig.getInstance();
            // enqueue returns at once; the request runs in the background and
            // ChangePasswordCallback receives the result.
            retrofitFactory.createService("https://identity.example", IActionsLogin.class, null, false)
                .doLoginChangePwdPost(request)
                .enqueue(new ChangePasswordCallback(target));
          } else {
            target.getActivity().finish();
          }
        }
      }
    });
    view = finder.findRequiredView(source, R.id.buttonCancel, "method 'onClickCancelButton'");
    view2131296369 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Without a listener the cancel tap has no effect.
        if (target.listener != null) {
          target.listener.goToLogin();
        }
      }
    });
    view = finder.findRequiredView(source, R.id.ChangePasswd_forgotten_password, "method 'onClickForgottenPassword'");
    view2131296373 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickForgottenPassword();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.changePasswordUsernamePid = null;
    target.changePasswdOldPwdPET = null;
    target.changePasswdNewPwdPET = null;
    target.changePasswdNewPwdRepeatPET = null;
    target.changePasswdDescriptionTV = null;
    target.changePasswdPoceedBT = null;

    // Clearing the listeners drops the anonymous classes that capture target, so the views no
    // longer reach the fragment after unbinding.
    view2131296377.setOnClickListener(null);
    view2131296377 = null;
    view2131296369.setOnClickListener(null);
    view2131296369 = null;
    view2131296373.setOnClickListener(null);
    view2131296373 = null;

    this.target = null;
  }
}
