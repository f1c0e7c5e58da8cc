/*
 * Shows a transaction-authorization card with an alphanumeric PIN entry, for either a standard
 * challenge or an underage one. It runs inside a host Activity that implements AuthHost and
 * extends BaseAct. onCreateView sets the toolbar, binds the views, and wires the deny link and PIN
 * watcher. It then reads the arguments, where the presence of UNDERAGE_AUTH_KEY decides which
 * payload key is read. A non-empty pin code or no usable payload skips the card and calls
 * routeToNextStep, which tells the host authorized or cancelled according to session validity.
 * onDestroyView releases the bindings and onDetach clears the host.
 */
package sybevel.posteapp.appposteid.authorize;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.auth.fragment.AuthHost;
import app.auth.fragment.V4PinWatcher;
import app.support.AppUtils;
import app.support.DateUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

import java.util.ArrayList;
import java.util.Arrays;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;

import app.ui.util.AlphanumericFilter;

/**
 * Controller del Fragment per gestire l'autorizzazione della prodecura spid
 */

public class AuthorizeV4Fragment extends Fragment {

    public static final String className = AuthorizeV4Fragment.class.getName();
    public static final String TAG = AuthorizeV4Fragment.class.getSimpleName();
    /**
     * Set in onAttach only when the context is an AuthHost, and nulled in onDetach. onCreateView
     * and routeToNextStep cast it to BaseAct and Activity, so both need it set.
     */
    public AuthHost listener;

    public Unbinder unbinder;

    public TextView authCardContentTV;

    public TextView authCardDateTV;

    public TextView authCardTimeTV;

    public ImageView authCardLogoSpidIV;

    public TextView autDenyTV;

    public PinEntryEditText pinEntry;

    /**
     * A non-empty value from the arguments skips the card and goes straight to routeToNextStep.
     */
    public String pinCode;
    /**
     * Becomes true when the arguments contain UNDERAGE_AUTH_KEY, whatever its value. Nothing in
     * this class sets it back to false.
     */
    public boolean isUnderAge;

    public View rootView;

    public TextWatcher textWatcher;

    public AuthorizeV4Fragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AuthHost) {
            listener = (AuthHost) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((BaseAct) listener).getToolbar().setTitleText(R.string.authorize_title);
        ((BaseAct) listener).getToolbar().hideLeftItems();

        ((BaseAct) listener).getToolbar().hideRightItems();
        ((BaseAct) listener).getToolbar().setVisibility(View.VISIBLE);

        AnimationUtils.loadAnimation((Activity) listener, R.anim.close_activity);

        rootView = inflater.inflate(R.layout.authorize_v4_fragment, container, false);


        // This must run before autDenyTV is used below, because nothing else in this class assigns
        // it.
        unbinder = ButterKnife.bind(this, rootView);

        this.pinEntry = rootView.findViewById(R.id.txt_pin_entry);

        autDenyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // listener is null after onDetach, so the host is only told to show the PIN step
                // while attached.
                if (listener != null) {
                    listener.onPinRequired();
                }

                InputMethodManager inputMethodManager = (InputMethodManager) ((Activity) listener).getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
            }
        });

        textWatcher = new V4PinWatcher(AuthorizeV4Fragment.this);
        pinEntry.addTextChangedListener(textWatcher);

        ArrayList<InputFilter> currentFilters = new ArrayList<>(Arrays.asList(pinEntry.getFilters()));

        // Put first so it runs ahead of the field's existing filters, which keep their order after
        // it.
        currentFilters.add(0, new AlphanumericFilter());
        InputFilter[] newFiltersArray = currentFilters.toArray(new InputFilter[currentFilters.size()]);

        pinEntry.setFilters(newFiltersArray);

        ChallengeV4Res payloadChallengeV4 = null;
        ChallengeUAgeRes payloadChallenge = null;
        if (getArguments() != null) {

            // Only the key's presence matters. With it, only PAYLOAD_KEY_UNDERAGE is read; without
            // it, only PAYLOAD_KEY is read.
            if (getArguments().containsKey("UNDERAGE_AUTH_KEY")) {
                isUnderAge = true;

                payloadChallenge = (ChallengeUAgeRes) getArguments().getSerializable("PAYLOAD_KEY_UNDERAGE");
            } else {

                payloadChallengeV4 = (ChallengeV4Res) getArguments().getSerializable("PAYLOAD_KEY");
            }

            pinCode = getArguments().getString("PINCODE_FOR_ENROLL_FINGERPRINT");
        }
        // No arguments: there is no card to show; the last branch below moves the flow on.

        if ((pinCode != null && !"".equals(pinCode))) {

            // A pin code that is already present means no card is shown. For example, "1234"
            // routes on even when a payload exists, while "" falls through to the payload checks.
            this.routeToNextStep();
        } else if (isUnderAge && payloadChallenge != null) {

            // The underage card shows the service provider and the access time. It always uses the
            // level-3 SPID logo, with no access-type or level check.
            String sp = payloadChallenge.getTransactionDescriptionUnderAge().getServiceProvider();

            if (sp != null) {
                authCardContentTV.setText(sp);
            }

            long transactionTime = payloadChallenge.getTransactionDescriptionUnderAge().getAccessTime();

            // The access time is treated as epoch milliseconds and formatted as "dd MMM yy" and
            // "HH:mm".
            String date = DateUtils.formatEpochMillis(transactionTime, "dd MMM yy");

            String time = DateUtils.formatEpochMillis(transactionTime, "HH:mm");
            authCardDateTV.setText(date);
            authCardTimeTV.setText(time);
            authCardLogoSpidIV.setContentDescription(getString(R.string.logoSpidDescription));
            authCardLogoSpidIV.setImageResource(R.drawable.spid_logo_loa3);
        } else if (payloadChallengeV4 != null) {

            String service = payloadChallengeV4.getTransactionDescription().getService();

            if (service != null) {
                authCardContentTV.setText(service);
            }

            long transactionTime = payloadChallengeV4.getTransactionDescription().getTime();

            String date = DateUtils.formatEpochMillis(transactionTime, "dd MMM yy");
            String time = DateUtils.formatEpochMillis(transactionTime, "HH:mm");

            authCardDateTV.setText(date);

            authCardTimeTV.setText(time);

            String accessType = payloadChallengeV4.getTransactionDescription().getAccesstype();

            // A null or empty access type keeps the layout's logo. "spid" picks a SPID logo by
            // level, and any other value picks the CIE logo.
            if (accessType != null && !"".equals(accessType)) {

                if (accessType.equals("spid")) {

                    authCardLogoSpidIV.setContentDescription(getString(R.string.logoSpidDescription));

                    // Only the exact string "4" selects the level-4 logo. For instance, "3" or
                    // null both show the level-3 logo.
                    if (payloadChallengeV4.getTransactionDescription().getLevel() != null && "4".equals(payloadChallengeV4.getTransactionDescription().getLevel())) {

                        authCardLogoSpidIV.setImageResource(R.drawable.spid_logo_loa4);
                    } else {

                        authCardLogoSpidIV.setImageResource(R.drawable.spid_logo_loa3);
                    }

                } else {

                    authCardLogoSpidIV.setImageResource(R.drawable.auth_card_logo_cie);
                    authCardLogoSpidIV.setContentDescription(getString(R.string.logoCieDescription));
                }
            }
        } else {

            // Reached when isUnderAge is true but its payload is null, or when the standard
            // payload is null.
            this.routeToNextStep();
        }

        return rootView;
    }

    /**
     * Chooses the exit from session state alone: a valid session for the host Activity gives
     * onAuthorized, otherwise onCancelled. onCreateView calls it before returning the view, so the
     * host may leave this fragment early, and listener must be attached at that point.
     */
    public void routeToNextStep() {

        if (AppUtils.isSessionValid((Activity) listener)) {

            listener.onAuthorized();
        } else {

            listener.onCancelled();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the binding made in onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sends one tracking event, built from three string resources, every time the view is
        // created.
        AppUtils.sendTrackingEvent(getString(R.string.dialog_title_cancel_sub_auth), getString(R.string.dialog_message_cancel_sub_auth), getString(R.string.dialog_button_cancel_sub_auth));
    }

}
