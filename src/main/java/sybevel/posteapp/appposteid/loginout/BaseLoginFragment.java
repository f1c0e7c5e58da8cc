/*
 * Login screen fragment. onCreateView sets up the toolbar, binds the form views and wires the
 * remember-me box, the recovery link and the registration button; onResume restores the remembered
 * user id, reads the fragment arguments and sets the login button's enabled state. The button is
 * enabled only while both user id and password hold text, rechecked by a text watcher on each
 * change. openNextScreen picks the next activity from the shared AppState flag dialogShown and the
 * needDeactivate field set in onResume. onPause cancels a pending loginCall and onDestroyView
 * releases the view bindings.
 */
package sybevel.posteapp.appposteid.loginout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteToolTipEditPassword;
import it.poste.app.toolsanduiaddons.customviews.PosteToolTipEditText;

import java.lang.ref.WeakReference;

import app.commercial.NoOpClickListener;
import app.commercial.RecoverCredentialsClickListener;
import app.support.AppState;
import app.support.AppUtils;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.enroll.EnrollSH3ActV4;
import sybevel.posteapp.appposteid.home.HomeAct;
import sybevel.posteapp.appposteid.mrtd.StartRegistrationActivity;
import sybevel.posteapp.appposteid.settings.DeactivateSH3Act;
import sybevel.posteapp.appposteid.webview.WebViewAct;
import sybevel.posteapp.appposteid.welcome.CarouselAct;

import retrofit2.Call;

public class BaseLoginFragment  extends Fragment {

    /**
     * Filled by ButterKnife.bind in onCreateView and null before then, which is why isFormFilled
     * and onPause check for null.
     */
    public PosteToolTipEditText lgUserIdET;

    public PosteToolTipEditPassword lgPasswordET;

    public CustomButton lgLoginBtn;

    /**
     * Looked up by id in onCreateView after binding, as are recoverText, registerButton and
     * scrollView.
     */
    public CheckBox rememberCheck;

    public TextView recoverText;

    public Button registerButton;

    public ScrollView scrollView;

    /**
     * needDeactivate is read from the arguments in onResume and reset once openNextScreen has sent
     * the user to deactivation.
     */
    public boolean unlockPending, needDeactivate;

    /**
     * Kept from onCreateView so onDestroyView can release the same bindings.
     */
    public Unbinder unbinder;
    public String TAG = BaseLoginFragment.class.getName();

    /**
     * Added to both input fields, so a change in either one rechecks the form and toggles the
     * login button.
     */
    public class LoginTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (isFormValid(BaseLoginFragment.this)) {
                lgLoginBtn.setCustomEnabled(true);
            } else {
                lgLoginBtn.setCustomEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }


    /**
     * True only when both fields exist and hold at least one character; a typed user id with an
     * empty password gives false, and spaces count as text.
     */
    public final boolean isFormFilled() {
        boolean filled = !(lgUserIdET == null || lgPasswordET == null
                || lgUserIdET.getText() == null
                || lgPasswordET.getText() == null
                || (lgUserIdET.getText().toString() == null || "".equals(lgUserIdET.getText().toString()))
                || (lgPasswordET.getText().toString() == null || "".equals(lgPasswordET.getText().toString())));


        return filled;
    }

    /**
     * Picks the next screen in priority order: the dialogShown flag wins over needDeactivate,
     * which wins over the default enrollment screen.
     */
    public final void openNextScreen() {

        WeakReference<Activity> activity = new WeakReference<Activity>(getActivity());
        boolean fromCard = AppState.getInstance().dialogShown;

        WeakReference<Activity> activity_s = new WeakReference<>(getActivity());
        if (activity_s.get() != null) {
            SharedPreferences sharedPreferences = activity_s.get().getSharedPreferences("general_preferences", Context.MODE_PRIVATE);
            sharedPreferences.getBoolean("SH3_ENROLLMENT_ENABLED_KEY", true);

        }

        // When dialogShown is set, the home activity is started and the current activity is not
        // finished.
        if (fromCard) {

            WeakReference<Activity> activity_s2 = new WeakReference<Activity>(getActivity());
            if (activity_s2.get() != null) {

                Intent intent = new Intent(activity_s2.get(), HomeAct.class);
                activity_s2.get().startActivity(intent);

            }


        } else if (needDeactivate) {
            // This branch finishes the activity after starting deactivation and resets
            // needDeactivate, so a later call goes to enrollment unless onResume sets the flag
            // again.
            Intent intent = new Intent(activity.get(), DeactivateSH3Act.class);
            activity.get().startActivity(intent);
            needDeactivate = false;
            activity.get().finish();
        } else {

            WeakReference<Activity> activity_s3 = new WeakReference<Activity>(getActivity());
            if (activity_s3.get() != null) {
                // Default branch: start enrollment and finish the login activity.
                Intent intent = new Intent(activity_s3.get(), EnrollSH3ActV4.class);
                activity_s3.get().startActivity(intent);
                activity_s3.get().finish();
            }
        }

    }

    public enum SpidLevel
    {
        LEVEL_HEADER_VALUE_0,
        LEVEL_HEADER_VALUE_1,
        LEVEL_HEADER_VALUE_2,
        LEVEL_HEADER_VALUE_3,
        LEVEL_HEADER_VALUE_4,
        LEVEL_HEADER_VALUE_5,
        LEVEL_HEADER_VALUE_6,
    }

    /**
     * The in-flight login request; onPause cancels it so it does not keep running while the screen
     * is not in front.
     */
    public Call loginCall;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {

        (((BaseAct) getActivity()).getToolbarView()).
                setTitleText(getString(R.string.default_login_title));
        // With dialogShown set the back icon is hidden; otherwise back opens the carousel screen
        // and finishes this activity.
        boolean fromCard = AppState.getInstance().dialogShown;
        if (fromCard) {
            (((BaseAct) getActivity()).getToolbarView()).hideLeftItems();
        } else {
            ((BaseAct) getActivity()).getToolbarView().setLeftIconWithDescription(R.drawable.ic_back_24dp, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), CarouselAct.class);
                    BaseLoginFragment.this.startActivity(intent);
                    getActivity().finish();

                }
            }, R.string.append_scr_reader_post_fix);
        }
        (((BaseAct) getActivity()).getToolbarView()).setRightIcon(R.drawable.ic_faq_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openFaqPage(getActivity());
            }
        }, 2131755281);

        Animation animAlpha = AnimationUtils.loadAnimation(getActivity(), R.anim.alphaanim);

        View root = inflater.inflate(R.layout.lg_layout_v3, container, false);
        // lgUserIdET, lgPasswordET and lgLoginBtn are usable only after this call; the watchers
        // and tooltip settings below depend on it.
        unbinder = ButterKnife.bind(this, root);


        // The user id field takes text with the email-address keyboard variation.
        lgUserIdET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        lgUserIdET.addTextWatcher(new LoginTextWatcher());
        lgPasswordET.addTextWatcher(new LoginTextWatcher());


        // Tooltips are turned off on both fields under the same dialogShown flag that hides the
        // back icon.
        if (AppState.getInstance().dialogShown) {
            lgUserIdET.setToolTipShowEnabled(false);
            lgPasswordET.setToolTipShowEnabled(false);
        }

        // Remember creds
        rememberCheck = (CheckBox) root.findViewById(R.id.v3_login_remember_me_check);
        // The checkbox state is written to user_prefs at once, and onResume reads the same key to
        // decide whether to refill the user id.
        rememberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Save this info to shared prefs
                getActivity().
                        getSharedPreferences("user_prefs", Context.MODE_PRIVATE).
                        edit().
                        putBoolean("username_should_remember", b)
                        .apply();

                String message = "REGISTERED IN PREFS THAT APP SHOULD REMEMBER USERNAME = " + b;
            }
        });


        recoverText = (TextView) root.findViewById(R.id.v3_recovery_link_tv);
        recoverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below KitKat a retry dialog is shown instead of the recovery page; from KitKat
                // up a WebViewAct opens with the recovery page key; the analytics event is sent in
                // both cases.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    if (getActivity() != null) {
                        AppUtils.showRetryDialog(getActivity());
                    }
                } else {
                    Intent in = new Intent(getActivity(), WebViewAct.class);
                    in.putExtra("PAGE", "RECUPERO_CREDENZIALI_PAGE_KEY");
                    startActivity(in);
                }

                // analytics: credentials recovery click
                AppUtils.sendAnalyticsEvent(getString(R.string.analytics_eventCategory_SPID),
                        getString(R.string.analytics_eventAction_Navigation),
                        getString(R.string.analytics_LoginRecovery_eventLabel));

            }
        });


        registerButton = (Button) root.findViewById(R.id.v3_register_id_bt);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getActivity(), StartRegistrationActivity.class);
                startActivity(in);
            }
        });
        (((BaseAct) getActivity()).getToolbarView()).setVisibility(View.VISIBLE);


        getActivity().setTitle(getString(R.string.default_login_title));

        return root;
    }


    /**
     * Callbacks for the end of a login attempt: an error with its message, or a cancel.
     */
    public interface LoginCallback {
        void onError(String errorMessage);

        void onCancel();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the bindings made in onCreateView so the fields stop pointing at the destroyed
        // views.
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An already cancelled call is not cancelled again; the tooltips are reset so none stays
        // shown while the screen is paused.
        if (loginCall != null) {
            if (!loginCall.isCanceled()) {
                loginCall.cancel();
            }
        }

        if (lgUserIdET != null) {
            lgUserIdET.resetToolTip();
        }

        if (lgPasswordET != null) {
            lgPasswordET.resetToolTip();
        }


    }


    /**
     * Static and given the fragment so the dialog's button listeners can act on it; the password
     * is cleared right after showing the dialog so the user must type it again.
     */
    public static void showRecoverDialog(final BaseLoginFragment aThis) {
        // Build AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(aThis.getActivity());
        builder.setTitle(R.string.v3_login_recover_mex_dialog_title)
                .setNeutralButton("Recupera", new RecoverCredentialsClickListener(aThis))
                .setNegativeButton("Riprova", new NoOpClickListener(aThis));
        builder.setMessage(R.string.v3_login_recover_mex_dialog_text);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        if (aThis.lgPasswordET != null) {
            aThis.lgPasswordET.setText("");
        }
        // analytics: recover dialog shown
        AppUtils.sendTrackingEvent(aThis.getString(R.string.gtag_screenDeviceDetected),
                aThis.getString(R.string.gtag_openAlertRecuperoCredenziali),
                aThis.getString(R.string.login));

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // analytics: login page displayed
        AppUtils.sendAnalyticsEvent(getString(R.string.analytics_eventCategory_LOGIN),
                getString(R.string.analytics_eventAction_PageView),
                getString(R.string.login));
        scrollView = (ScrollView) view.findViewById(R.id.lg_scroll_view);
        // Posted so the scroll runs after layout, once the scroll view knows its content height,
        // leaving the form scrolled to the bottom.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Static wrapper over isFormFilled, used by the text watcher and by onResume.
     */
    public static boolean isFormValid(BaseLoginFragment view) {
        return view.isFormFilled();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The password is cleared on every resume, so the check at the end of this method finds it
        // empty.
        if (lgPasswordET != null) {
            lgPasswordET.setText("");
        }
        (((BaseAct) getActivity()).getToolbarView()).
                setBackgroundColor(R.color.vb_blue_normal);
        if (getArguments() != null) {


            getArguments().getBoolean("USER_NEED_TO_UNLOCK");
            // Without arguments needDeactivate keeps its current value; a missing key reads as
            // false.
            needDeactivate = (getArguments().getBoolean("USER_NEED_TO_DEACTIVATE"));
        }

        // Retrieve userid from shared prefs (if available)
        SharedPreferences prefs = getActivity().
                getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        // The saved user id is restored only when remember-me was set; an absent id restores as an
        // empty string.
        boolean shouldRemember = prefs.getBoolean("username_should_remember", false);

        if (shouldRemember) {
            String userid = prefs.getString("username_posteid", "");
            lgUserIdET.setText(userid);
        }

        // If this changes the box state, its listener writes the same value back to user_prefs.
        rememberCheck.setChecked(shouldRemember);

        // Matches the button to the restored fields; with the password just cleared it ends up
        // disabled.
        if (isFormValid(this)) {
            lgLoginBtn.setCustomEnabled(true);
        } else {
            lgLoginBtn.setCustomEnabled(false);
        }
    }


}
