/*
 * Wires the login fragment's user id field, password field and login button to views found through
 * a ButterKnife Finder, and puts a debounced click handler on the button. On click, the handler
 * reads both fields and builds a claims map. It turns the claims into a Bearer authorization value
 * and enqueues a login call whose result goes to LoginResponseCallback. unbind undoes the wiring
 * and may run only once.
 */
package app.commercial;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AppUtils;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteToolTipEditPassword;
import it.poste.app.toolsanduiaddons.customviews.PosteToolTipEditText;

import java.util.HashMap;
import java.util.Map;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.loginout.BaseLoginFragment;
import sybevel.posteapp.appposteid.restclient.IActionsLogin;

public class LoginFragmentBinder<T extends BaseLoginFragment> implements Unbinder {
    public T target;

    /**
     * Kept apart from target.lgLoginBtn because unbind nulls that field first and still needs the
     * view to detach the click listener.
     */
    public View loginButtonView;

    public LoginFragmentBinder(final T target, Finder finder, Object source) {
        this.target = target;

        View view;
        // findRequiredView fails when the view is absent and uses the description string in its
        // message; castView then checks that the view has the expected widget class.
        target.lgUserIdET = finder.castView(finder.findRequiredView(source, 2131296643, "field 'lgUserIdET'"), 2131296643, "field 'lgUserIdET'", PosteToolTipEditText.class);
        target.lgPasswordET = finder.castView(finder.findRequiredView(source, 2131296641, "field 'lgPasswordET'"), 2131296641, "field 'lgPasswordET'", PosteToolTipEditPassword.class);
        // One lookup serves as both the field value and the click source, hence the combined
        // description.
        view = finder.findRequiredView(source, 2131296640, "field 'lgLoginBtn' and method 'onClickLgLoginBtn'");
        target.lgLoginBtn = finder.castView(view, 2131296640, "field 'lgLoginBtn'", CustomButton.class);
        loginButtonView = view;
        // DebouncingOnClickListener drops further clicks until the current one has been
        // dispatched, so a quick double tap does not enqueue two login calls.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                // Progress is shown first. Each branch below that sends no request turns it off
                // again, while the enqueued path leaves that to LoginResponseCallback.
                BaseLoginFragment fragment = target;
                Button button = finder.castParam(view, "doClick", 0, "onClickLgLoginBtn", 0);

                ((BaseAct) fragment.getActivity()).showProgress(true);
                ((InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(view.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                PosteToolTipEditText lgUserIdET = fragment.lgUserIdET;
                // A missing field ends the attempt with progress hidden and no request sent.
                if (lgUserIdET == null) {
                    ((BaseAct) fragment.getActivity()).showProgress(false);
                } else {
                    String userId = lgUserIdET.getText().toString();
                    PosteToolTipEditPassword lgPasswordET = fragment.lgPasswordET;
                    if (lgPasswordET == null) {
                        ((BaseAct) fragment.getActivity()).showProgress(false);
                    } else {
                        String password = lgPasswordET.getText().toString();
                        // Both values must be non-empty. For example, user id "abc" with an empty
                        // password takes the else branch and only hides the progress.
                        if (password != null && !"".equals(password) && userId != null && !"".equals(userId)) {
                            fragment.lgPasswordET.hideToolTip();
                            Map<String, Object> claims = new HashMap<>();
                            // authLevel is sent as a string holding the ordinal of
                            // LEVEL_HEADER_VALUE_0, its position in the SpidLevel enum.
                            claims.put("authLevel",
                                    "" + BaseLoginFragment.SpidLevel.LEVEL_HEADER_VALUE_0.ordinal());
                            claims.put("userid", userId);
                            claims.put("password", password);
                            // The string that requestWithParams returns for the login claims
                            // becomes the Authorization value after the Bearer prefix.
                            String authorization = "Bearer " + AppUtils.requestWithParams(fragment.getContext(), "login", claims);
                            RetrofitFactory factory = RetrofitFactory.getInstance(fragment.getContext());
                            ServerConfig.getInstance();
                            // The call is stored on the fragment before it is enqueued, so the
                            // fragment keeps a handle to the request in flight.
                            fragment.loginCall = factory.createService("https://login.example", IActionsLogin.class, null, true)
                                    .doLoginJWT(authorization);
                            // userId goes to the callback so a later response can save it as the
                            // stored username.
                            fragment.loginCall.enqueue(new LoginResponseCallback(fragment, userId));
                        } else {
                            ((BaseAct) fragment.getActivity()).showProgress(false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void unbind() {
        // The first call clears target, so a second call throws; callers must unbind exactly once.
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.lgUserIdET = null;
        target.lgPasswordET = null;
        target.lgLoginBtn = null;

        // The listener is detached so clicks after unbind cannot reach the fields that were just
        // nulled.
        loginButtonView.setOnClickListener(null);
        loginButtonView = null;

        this.target = null;
    }
}
