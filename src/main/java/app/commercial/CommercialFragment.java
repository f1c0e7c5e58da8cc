/*
 * Shows a start screen that fetches a promotional card from a remote service and shows its image,
 * title, description and call-to-action, or a fixed fallback card when the fetch, the validation
 * or the image load fails. onAttach takes the host activity's listeners and onDetach clears them.
 * onCreateView binds the views, wires the clicks to those listeners, puts the screen into a
 * loading state and enqueues the request, whose CommunicationCallback later calls
 * showCommunicationView or showFallback. The callback shares the showPlaceholder and loading flags
 * with this fragment to decide when the fallback is due. onResume shows cardContainer only while
 * an energy-saving restriction is still unreported, and logout resets the enrollment and profile
 * data before telling the host.
 */
package app.commercial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import common.util.text.log.AppLog;
import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AppState;
import app.support.AppUtils;
import app.support.NotificationStatusChecker;


import com.bumptech.glide.Glide;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.CustomTextViewNoLineCutOff;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginposteidcode.LoginPosteIdCodeFragment;
import sybevel.posteapp.appposteid.models.commercialcommunication.CommercialCommunication;
import sybevel.posteapp.appposteid.restclient.IActionsOtherServices;

import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The views and flags are public because CommunicationCallback and ConfirmClickListener read and
 * write them directly.
 */
public class CommercialFragment extends Fragment {

    public static final String TAG = CommercialFragment.class.getSimpleName();


    /**
     * Assigned in onAttach only when the host implements the interface, and nulled in onDetach;
     * the login, fallback and QR code handlers call it without a check, so the host is expected to
     * implement it.
     */
    public LoginPosteIdCodeFragment.FragmentListener loginListener;


    public RelativeLayout contentLayout;

    public CustomButton loginButton;

    public RelativeLayout actionLayout;

    public LinearLayoutCompat cardContainer;

    public CustomTextView skipText;

    /**
     * Stays null when the host does not implement the interface; every use checks it first, and
     * onResume also uses it as the "still attached" test.
     */
    public CommercialInteractionListener listener;

    public RelativeLayout ctaLayout;

    public CustomTextView logoutText;

    public CustomButton ctaButton;

    public CustomTextView greetingText;

    public ImageView imageView;

    public CustomTextView titleText;

    public CustomTextViewNoLineCutOff descriptionText;

    public ProgressBar progressBar;

    /**
     * True until a card image has been displayed; CommunicationCallback sets it to false in
     * onResourceReady, and while it is true the fallback may still replace the screen.
     */
    public boolean showPlaceholder = true;

    /**
     * True only while Glide is loading the card image, so the end of onResponse does not show the
     * fallback over a load that is still running.
     */
    public boolean loading = false;


    /**
     * Glide's clearDiskCache must not run on the main thread, so it runs here in the background;
     * CommunicationCallback starts it after an image load fails.
     */
    public class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Glide.get(getContext()).clearDiskCache();
            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is swallowed and the field stays null, so hosts may implement either
            // interface, both or neither.
            listener = (CommercialInteractionListener) context;
        } catch (ClassCastException e) {
            String LOG_TAG = context.toString() + " must implement ChooserFragmentInteractionListener";
        }

        try {
            loginListener = (LoginPosteIdCodeFragment.FragmentListener) context;
        } catch (ClassCastException e) {
            String LOG_TAG = context.toString() + " must implement OnLoginPosteIDInteractionListener";
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sends one tracking event each time the view is created.
        AppUtils.sendTrackingEvent(getString(R.string.ga_action_button_click),
                getString(R.string.ga_label_main_menu), getString(R.string.ga_screen_enroll_commercial));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_commercial, container, false);

        contentLayout = rootView.findViewById(R.id.qrCodeLayout);
        // The whole content area acts as the QR code entry; ConfirmClickListener tracks the tap
        // and forwards it to loginListener.
        contentLayout.setOnClickListener(new ConfirmClickListener(this));

        loginButton = rootView.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loginListener.onFragmentAction();
            }
        });

        actionLayout = rootView.findViewById(R.id.layoutEnrollFallback);
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loginListener.onFallbackRequested();
            }
        });

        cardContainer = rootView.findViewById(R.id.cardContainer);

        skipText = rootView.findViewById(R.id.text_skip);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSkip();
                }
            }
        });

        ctaLayout = rootView.findViewById(R.id.actionLayout);

        logoutText = rootView.findViewById(R.id.text_logout);
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        ctaButton = rootView.findViewById(R.id.actionButton);

        progressBar = rootView.findViewById(R.id.progressBar);

        titleText = rootView.findViewById(R.id.textTitle);
        descriptionText = rootView.findViewById(R.id.textDescription);

        imageView = rootView.findViewById(R.id.imageLayout);

        // The spinner stays visible and the CTA stays unclickable until resetLoading or
        // showFallback runs.
        progressBar.setVisibility(View.VISIBLE);

        ctaLayout.setClickable(false);


        // Reset on every view creation, so flags left by an earlier card cannot stop the fallback
        // for this request.
        showPlaceholder = true;
        loading = false;

        // The call is asynchronous and its outcome arrives in CommunicationCallback; only a
        // failure while building or enqueuing it is handled here, by showing the fallback at once.
        try {

            RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(getContext());
            ServerConfig.getServerUrls();
            retrofitFactory
                    .createService("https://www.portal.example",
                            IActionsOtherServices.class,
                            GsonConverterFactory.create(),
                            true)
                    .getCommercialCommunication("GetCardPosteidApp").enqueue(new CommunicationCallback(this));

        } catch (Throwable e) {
            e.printStackTrace();
            showFallback();
        }
        try {
            greetingText = rootView.findViewById(R.id.text_greeting);
            // The name is used only after the dialog flag is set, which logout clears. It needs at
            // least two characters and is capitalized, so "mARIO" becomes "Mario"; otherwise the
            // generic greeting is shown.
            if (AppState.getInstance().dialogShown) {


                String name = AppUtils.getProfileName(getActivity());

                if (name != null && !"".equals(name) && name.length() > 1) {

                    String nameCapitalized = name.substring(0, 1).toUpperCase()
                            .concat(name.substring(1).toLowerCase());

                    greetingText.setText("Ciao " + nameCapitalized);
                } else {
                    greetingText.setText("Bentornato");
                }

            } else {
                greetingText.setText("Bentornato");
            }
        } catch (Exception e) {
            // A greeting failure is only logged, so the view is still returned.
            AppLog.logException(e, AppLog.newLogMessage(""));
        }


        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both references lets the delayed runnable in onResume and the other null checks
        // see that the fragment is detached.
        listener = null;
        loginListener = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hidden on every pause; onResume decides afresh whether to show it.
        cardContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((BaseAct) getActivity()).getToolbar().setVisibility(View.INVISIBLE);
            ((BaseAct) getActivity()).getToolbar().setBackgroundColor(R.color.colorPrimaryDark);
        }
        if (listener != null) {
            boolean isAnyNotificationDeclined = false;
            try {
                SharedPreferences prefs = getContext().getSharedPreferences("general_preferences", Context.MODE_PRIVATE);
                NotificationStatusChecker.NotificationStatus notificationStatus =
                        new NotificationStatusChecker().getNotificationStatus(getActivity().getApplicationContext());

                // Each flag is true when that restriction is active and the user has not ticked
                // its matching "don't show" preference, so dismissing one case does not hide the
                // others.
                boolean hasDeclinedRestricted = notificationStatus.notificationsDisabled
                        && !prefs.getBoolean("USER_CHECKED_DONT_SHOW_ENERGY_SAVINGS_NOTIFICATION_RESTRICTED_INFO", false);

                boolean hasDeclinedBackgroundLimited = notificationStatus.backgroundRestricted
                        && !prefs.getBoolean("USER_CHECKED_DONT_SHOW_ENERGY_SAVINGS_BACKGROUND_LIMITED_INFO", false);

                boolean hasDeclinedBothNotificationAndBackground = notificationStatus.fullyBlocked
                        && !prefs.getBoolean("USER_CHECKED_DONT_SHOW_ENERGY_SAVINGS_BOTH_NOTIFICATION_AND_BACKGROUND_INFO", false);

                // Any one undismissed case is enough; if reading the status throws, the value
                // stays false and the container is hidden.
                isAnyNotificationDeclined = hasDeclinedRestricted
                        || hasDeclinedBackgroundLimited
                        || hasDeclinedBothNotificationAndBackground;
            } catch (Exception e) {
                AppLog.logException(e, AppLog.newLogMessage(""));
            }

            // The container is shown only while an energy-saving restriction is still to be reported
            if (isAnyNotificationDeclined) {
                // Shown after a 500 ms delay when the host is an Activity. If onDetach ran during
                // the wait, listener is null and the container is kept invisible instead.
                if (listener instanceof Activity) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                ((Activity) listener).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cardContainer.setVisibility(View.VISIBLE);

                                    }
                                });
                            } else {
                                cardContainer.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, 500);
                } else {
                    cardContainer.setVisibility(View.VISIBLE);
                }
                // Returning here keeps the final hide below from undoing the decision.
                return;
            }
        }

        // Reached when there is no listener or no undismissed restriction.
        cardContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Used whenever no valid card can be shown: on a failed request, a rejected card, a failed
     * image load or an exception while enqueuing. It ends the loading state and fills every view
     * with fixed resources, and the CTA opens a public identity site through openUrl, with any
     * failure only printed.
     */
    public final void showFallback() {
        progressBar.setVisibility(View.INVISIBLE);

        ctaLayout.setClickable(true);

        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.commercial_fallback_title);

        descriptionText.setVisibility(View.VISIBLE);
        descriptionText.setText(R.string.commercial_fallback_description);

        ctaButton.setVisibility(View.VISIBLE);
        ctaButton.setText(R.string.commercial_fallback_cta_label);

        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.ex_spid_cie_header);
        ctaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    ServerConfig.getServerUrls();
                    openUrl("https://www.spid.gov.it");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Called from Glide's onResourceReady with the drawable already loaded, so the image and texts
     * appear together; the CTA click then runs launchCommunication for this card.
     */
    public void showCommunicationView(Drawable imageDrawable, CommercialCommunication commercialCommunication) {
        resetLoading();

        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(imageDrawable);

        titleText.setVisibility(View.VISIBLE);
        titleText.setText(commercialCommunication.getTitolo());

        descriptionText.setVisibility(View.VISIBLE);
        descriptionText.setText(commercialCommunication.getDescrizione());

        ctaButton.setVisibility(View.VISIBLE);
        ctaButton.setText(commercialCommunication.getCTALabel());

        ctaLayout.setOnClickListener(new CommunicationClickListener(this,commercialCommunication));
    }

    /**
     * Ends the loading state started in onCreateView by hiding the spinner and letting the CTA
     * take clicks.
     */
    public final void resetLoading() {
        progressBar.setVisibility(View.INVISIBLE);

        ctaLayout.setClickable(true);
    }

    /**
     * True only when all five image URLs are non-null and non-empty. CommunicationCallback picks
     * one of them by screen density, so a card missing any of them is rejected.
     */
    public final boolean hasAllImages(CommercialCommunication commercialCommunication) {
        return commercialCommunication.getImageURL1Android() != null && !"".equals(commercialCommunication.getImageURL1Android()) &&
                commercialCommunication.getImageURL2Android() != null && !"".equals(commercialCommunication.getImageURL2Android()) &&
                commercialCommunication.getImageURL3Android() != null && !"".equals(commercialCommunication.getImageURL3Android()) &&
                commercialCommunication.getImageURL4Android() != null && !"".equals(commercialCommunication.getImageURL4Android()) &&
                commercialCommunication.getImageURL5Android() != null && !"".equals(commercialCommunication.getImageURL5Android());
    }

    /**
     * Tries the primary URL, then the secondary URL, then the CTA URL, each as an ACTION_VIEW
     * intent; a URL counts as launched only if startActivity does not throw. For example, if the
     * primary URL is empty and the secondary opens, the CTA URL is skipped and the tracking event
     * is sent with the card title. An error is shown only when the CTA URL itself fails.
     */
    public final void launchCommunication(CommercialCommunication commercialCommunication) {
        boolean launched = false;

        if (commercialCommunication.getUrlAppPrimaria() != null && !"".equals(commercialCommunication.getUrlAppPrimaria())) {
            try {
                String LOG_TAG = "starting primary app url: " + commercialCommunication.getUrlAppPrimaria();
                Uri intentUri = Uri.parse(commercialCommunication.getUrlAppPrimaria());
                startActivity(new Intent(Intent.ACTION_VIEW, intentUri));
                launched = true;
            } catch (Exception e) {
                String LOG_TAG = "fail to start primary app: " + e;
            }
        }

        if (!launched) {
            if (commercialCommunication.getUrlAppSecondaria() != null && !"".equals(commercialCommunication.getUrlAppSecondaria())) {
                try {
                    String LOG_TAG = "starting secondary app url: " + commercialCommunication.getUrlAppSecondaria();
                    Uri intentUri = Uri.parse(commercialCommunication.getUrlAppSecondaria());
                    startActivity(new Intent(Intent.ACTION_VIEW, intentUri));
                    launched = true;
                } catch (Exception e) {
                    String LOG_TAG = "fail to start secondary app: " + e;
                }
            }
        }

        if (!launched) {
            try {
                Uri intentUri = Uri.parse(commercialCommunication.getCTAUrl());
                startActivity(new Intent(Intent.ACTION_VIEW, intentUri));

                AppUtils.sendTrackingEventWithValue(getString(R.string.ga_action_button_click),
                        getString(R.string.ga_label_main_menu), getString(R.string.ga_screen_enroll_commercial), commercialCommunication.getTitolo());
            } catch (Exception e) {
                AppUtils.showOpenError(getActivity());
            }
        } else {
            AppUtils.sendTrackingEventWithValue(getString(R.string.ga_action_button_click),
                    getString(R.string.ga_label_main_menu), getString(R.string.ga_screen_enroll_commercial), commercialCommunication.getTitolo());
        }
    }

    /**
     * Exceptions from startActivity, such as no app handling the URI, go to the caller.
     */
    public final void openUrl(String url) throws Exception {
        Uri intentUri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, intentUri));
    }

    /**
     * Runs only while a context is available. The enrollment flag is written with commit, so it is
     * saved before the following steps. The dialog flag is then cleared, which turns the greeting
     * back to the generic one. The profile preferences are cleared, dynamic shortcuts are removed
     * on API 25 and above (where ShortcutManager exists), and the host is told through
     * onSessionReset. An exception is logged and skips the remaining steps.
     */
    public void logout() {
        if (getContext() != null) {
            try {
                getContext()
                        .getSharedPreferences("cert_preferences", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("SH3_ENROLLMENT_COMPLETED", false)
                        .commit();
                AppState.getInstance().dialogShown = false;
                app.util.AppUtils.clearProfilePrefs(getContext());
                // Delete dynamic shortcuts on logout, starting from SDK version 25
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    try {
                        getContext().getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
                    } catch (Exception e) {
                        String LOG_TAG = "" + e.getLocalizedMessage();
                    }
                }

                if (getActivity() != null && getActivity() instanceof CommercialInteractionListener) {
                    ((CommercialInteractionListener) getActivity()).onSessionReset();
                }
            } catch (Exception e) {
                AppLog.logException(e, AppLog.newLogMessage("ERRORE : "));
            }
        }
    }


    /**
     * Implemented by the host activity: onSkip is called from the skip text and onSessionReset at
     * the end of logout.
     */
    public interface CommercialInteractionListener {
        void onSkip();

        void onSessionReset();
    }


}
