/*
 * Shows a one-time code with a countdown bar. On each resume, refreshCode asks ScaLibrary for a
 * code for the current time window and starts a CountdownAnimation on the progress bar. Each frame
 * of the animation works out the position in the window from the system clock and updates the bar
 * and the remaining-seconds text. At the window boundary it greys out the code, shows the retry
 * button and starts MessageTask for a TalkBack announcement. Retry calls refreshCode again, and
 * back calls exitFlow. Both listeners are set in onResume and removed in onPause.
 */
package app.commercial;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import app.securitycheck.SecurityCheckHost;
import app.support.AccessibilityUtils;
import app.support.AppState;
import androidx.core.content.ContextCompat;
import sca.client.ScaLibrary;
import app.auth.device.AssetDeviceInfo;
import app.auth.device.DeviceSettings;
import sca.client.request.TotpRequest;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteTOTPTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import java.text.MessageFormat;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.utils.SH3Env;

public class TotpFragment extends Fragment {

    public PosteTOTPTextView totpTextView;
    public CustomTextView statusTextView;
    public CustomButton backButton;
    public ProgressBar progressBar;
    public CustomButton retryButton;

    public PosteToolbar toolbar;

    // Internal Fields
    public int totpSize = 6;
    /**
     * Length of a code window in seconds. It is the modulus for the countdown and the request's
     * timeStep, and onCreateView replaces it with a value from AppState.
     */
    public int totpTimeout = 120;
    /**
     * Seconds until the current window ends. refreshCode sets it, and it sets the animation's
     * duration.
     */
    public int secondsLeft = 0;
    /**
     * Offset in seconds inside the current window. Both refreshCode and every animation frame
     * write it.
     */
    public int progressPosition = 0;

    /**
     * Read from the fragment arguments in onResume. It picks which branch exitFlow takes.
     */
    public boolean mustRestartApp;

    /**
     * Uses Animation only as a per-frame callback. interpolatedTime is ignored and the state comes
     * from the system clock, so the display follows real time rather than the animation's
     * progress.
     */
    public class CountdownAnimation extends Animation {
        public int componentSeconds;
        public CountdownAnimation(int seconds) {
            componentSeconds = seconds;
        }
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // Epoch seconds modulo the window length. For example, with a 120 s window at epoch
            // second 1000 the position is 40, so progress below is 80.
            progressPosition = (int) (System.currentTimeMillis() / 1000) % this.componentSeconds;

            // These are re-enabled and hidden on every frame so that a new code drops the expired
            // look. The expired branch below turns them back off.
            totpTextView.setEnabled(true);
            retryButton.setVisibility(View.INVISIBLE);

            final int progress = this.componentSeconds - progressPosition;
            progressBar.setProgress(progress);

            // progress is always between 1 and componentSeconds. It equals componentSeconds only
            // when the position is 0, the first second of a new window, which means the displayed
            // code belongs to the window that just ended.
            if(progress >= this.componentSeconds) {
                progressBar.setProgress(componentSeconds);
                progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(TotpFragment.this.getContext(), android.R.color.holo_red_dark),
                        PorterDuff.Mode.SRC_IN);
                statusTextView.setText(getResources().getString(R.string.totp_expired_code));

                totpTextView.setEnabled(false);
                totpTextView.setTOTPTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
                totpTextView.setAlpha(0.3f);
                totpTextView.setTotpCopyLabelCTVVisibility(false);
                otpLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
                retryButton.setVisibility(View.VISIBLE);

                // Makes the expiry announcement off the UI thread.
                new MessageTask().execute();
            } else if(progress == 1) {
                progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(TotpFragment.this.getContext(), R.color.poste_extra_primary),
                        PorterDuff.Mode.SRC_IN);
                statusTextView.setText(MessageFormat.format(getResources()
                        .getString(R.string.totp_seconds_remaining), progress, "o"));
                // The _voce variant of the string becomes the content description read by screen
                // readers.
                statusTextView.setContentDescription(MessageFormat.format(getResources()
                        .getString(R.string.totp_seconds_remaining_voce), progress, "o"));
            } else {
                progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(TotpFragment.this.getContext(), R.color.poste_extra_primary),
                        PorterDuff.Mode.SRC_IN);
                statusTextView.setText(MessageFormat.format(getResources()
                        .getString(R.string.totp_seconds_remaining), progress, "i"));
                statusTextView.setContentDescription(MessageFormat.format(getResources()
                        .getString(R.string.totp_seconds_remaining_voce), progress, "i"));
            }
        }
    }

    /**
     * Announces only while an activity is attached and not finishing, and only when TalkBack is
     * active. Any Throwable is printed and swallowed.
     */
    public class MessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            try {
                if (TotpFragment.this.getActivity() != null
                        && !TotpFragment.this.getActivity().isFinishing()) {
                    if (AccessibilityUtils.isTalkBackActive(TotpFragment.this.getActivity())) {
                        AccessibilityUtils.announceToAccessibility(TotpFragment.this.getActivity(), TotpFragment.this.getString(R.string.app_msg_voce_generic_scadenza_raggiunta));
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return null;
        }
    }

    public TotpFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public CustomTextView otpLabelTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.app_fragment_totp, container, false);

        // refreshCode, the animation and the lifecycle methods all use these views, so they assume
        // onCreateView has already run.
        totpTextView = view.findViewById(R.id.tv_totp);
        otpLabelTextView = view.findViewById(R.id.tv_otp_label);
        progressBar = view.findViewById(R.id.pb_totp);
        statusTextView = view.findViewById(R.id.tv_remaining);
        backButton = view.findViewById(R.id.b_back);
        retryButton = view.findViewById(R.id.b_retry);
        toolbar = view.findViewById(R.id.top_nav);

        // The digit count comes from AppState.maxRetries and the window length from
        // AppState.timeoutSeconds. These override the defaults of 6 and 120.
        totpSize = AppState.getInstance().maxRetries;
        totpTimeout = AppState.getInstance().timeoutSeconds;
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // While paused, clicks can no longer call exitFlow or refreshCode. onResume installs new
        // listeners.
        backButton.setOnClickListener(null);
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If there are no arguments, the flag keeps its current value. A missing key reads as
        // false.
        if(getArguments() != null) {
            this.mustRestartApp = getArguments().getBoolean("MUST_RESTART_THE_APP_KEY", false);
        }
        if(toolbar != null && getContext() != null) {
            toolbar.setTitle(getContext().getString(R.string.app_token_title), ContextCompat.getColor(getContext(),
                    2131099737), getResources().getString(R.string.con_torna_indietro));
        }
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFlow();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshCode();
            }
        });

        // A fresh code and countdown are produced every time the fragment resumes.
        refreshCode();
    }
    /**
     * When mustRestartApp is set, only a SecurityCheckHost activity reacts, by showing the
     * setup-required screen. Otherwise the activity's back handling runs. Nothing happens if no
     * activity is attached.
     */
    public final void exitFlow() {
        if(mustRestartApp) {
            if(getActivity() != null && getActivity() instanceof SecurityCheckHost) {
                ((SecurityCheckHost)getActivity()).showSetupRequired();
            }
        } else {
            if(getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    }
    public final void refreshCode() {
        // Position inside the current TOTP window and seconds left until it expires
        this.secondsLeft = (int) (System.currentTimeMillis() / 1000);

        // For example, window 120 at epoch second 1000 gives position 40 and secondsLeft 80, so
        // the animation lasts 80000 ms and ends at the window boundary.
        this.progressPosition = this.secondsLeft % totpTimeout;
        this.secondsLeft = totpTimeout - this.progressPosition;

        // Detaches any earlier countdown before the new one is started.
        progressBar.setAnimation(null);
        final CountdownAnimation animation = new CountdownAnimation(totpTimeout);
        animation.setDuration(this.secondsLeft * 1000);
        progressBar.setMax(totpTimeout);
        progressBar.startAnimation(animation);

        try {
            // The request uses the same window length and digit count as the display. The
            // timestamp is in milliseconds.
            long date = System.currentTimeMillis();
            ScaLibrary sca = ScaLibrary.getInstance(getActivity());
            TotpRequest request = new TotpRequest();
            request.timeStep = totpTimeout;
            request.digits = totpSize;
            request.timestamp = date;

            AssetDeviceInfo totpResponse = sca.generateTotp(request);
            // Code 0 means success, and the generated code arrives in assetId. It is shown in
            // black with the copy label visible and spelled out for accessibility, and the bar
            // goes back to the primary color, which undoes the expired styling.
            if(totpResponse.code == 0) {
                final String text = totpResponse.assetId;

                totpTextView.setTOTPTextColor(ContextCompat.getColor(getContext(), R.color.black));
                totpTextView.setTOTPCopyLabelColor(ContextCompat.getColor(getContext(), R.color.poste_extra_primary));
                totpTextView.setTotpCopyLabelCTVVisibility(true);
                totpTextView.setAlpha(1f);
                totpTextView.setText(text);
                totpTextView.setContentDescription(AccessibilityUtils.spellOut(text));

                otpLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

                progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.poste_extra_primary),
                        PorterDuff.Mode.SRC_IN);
            } else if("IL04".equals(totpResponse.name)) {
                // Reconfig the device and reset the progress bar...
                try {
                    // For an IL04 result, the library is reconfigured with the SH3 config file as
                    // the device name. On success refreshCode runs again recursively; on failure
                    // or an exception, exitFlow leaves the screen. Any other non-zero result
                    // leaves the display as it was.
                    sca = ScaLibrary.getInstance(getContext());
                    DeviceSettings deviceSettings = new DeviceSettings();
                    deviceSettings.deviceName = SH3Env.getSH3ConfigFile();

                    if(sca.loadConfig(deviceSettings).code == 0) {
                        // Reconfigured the device, continue with the TOTP method...
                        refreshCode();
                    } else {
                        exitFlow();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    exitFlow();
                }
            }
        } catch (Exception e) {
            // Library failures are printed and swallowed. The countdown started above keeps
            // running.
            e.printStackTrace();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
