/*
 * Shows a transaction-authorization card with a PIN entry that filters input through
 * DigitsOnlyFilter, inside a host Activity that must implement AuthHost and extend BaseAct.
 * onAttach stores the host as listener. onCreateView sets the host toolbar, binds the views, and
 * wires the deny link and the PIN watcher. It then reads the challenge and pin code from the
 * arguments and fills the card's service, date, time and logo. A non-empty pin code or a missing
 * challenge makes it call the host's onError instead. onDestroyView releases the bindings and
 * onDetach drops the host reference.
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
import app.auth.fragment.LoaPinWatcher;
import app.support.AppUtils;
import app.support.DateUtils;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

import java.util.ArrayList;
import java.util.Arrays;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.models.authorizev4.ChallengeV4Res;
import sybevel.posteapp.appposteid.models.transactionsv4.TransactionDescription;

import app.ui.util.DigitsOnlyFilter;

/**
 * Controller del Fragment per gestire l'autorizzazione della prodecura spid
 *
 */

public class AuthorizeLOA4Fragment extends Fragment {

    public String className = AuthorizeLOA4Fragment.class.getName();
    /**
     * Host set in onAttach and cleared in onDetach. onCreateView calls methods on it through
     * BaseAct and Activity casts, so it must be set before the view is created.
     */
    public AuthHost listener;

    /**
     * Comes from ButterKnife.bind in onCreateView and is released in onDestroyView. Nothing else
     * in this class assigns autDenyTV or the card views, so they are expected to come from this
     * binding.
     */
    public Unbinder unbinder;
    public TextView autDenyTV;

    public TextView authCardContentTV;

    public TextView authCardDateTV;

    public TextView authCardTimeTV;

    public ImageView authCardLogoLoa4IV;

    public PinEntryEditText pinEntry;

    /**
     * Read from the arguments. A non-empty value sends the fragment down the error path instead of
     * showing the card.
     */
    public String pinCode;
    public View rootView;

    public TextWatcher textWatcher;


    public AuthorizeLOA4Fragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an AuthHost is kept. Any other context leaves listener untouched.
        if (context instanceof AuthHost) {
            listener = (AuthHost) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((BaseAct)listener).getToolbar().setTitleText(R.string.authorize_title);
        ((BaseAct)listener).getToolbar().hideLeftItems();

        ((BaseAct)listener).getToolbar().hideRightItems();
        ((BaseAct)listener).getToolbar().setVisibility(View.VISIBLE);

        AnimationUtils.loadAnimation((Activity) listener, R.anim.close_activity);

        rootView = inflater.inflate(R.layout.authorize_loa4_fragment, container, false);

        // This must run before autDenyTV is used below, because nothing else in this class sets
        // that field.
        unbinder = ButterKnife.bind(this, rootView);

        this.pinEntry = rootView.findViewById(2131296309);

        autDenyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Lets the host move to the PIN step, then hides the soft keyboard using the PIN
                // field's window token.
                listener.onPinRequired();

                InputMethodManager inputMethodManager = (InputMethodManager) ((Activity) listener).getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(pinEntry.getWindowToken(), 0);
            }
        });

        textWatcher = new LoaPinWatcher(AuthorizeLOA4Fragment.this);
        pinEntry.addTextChangedListener(textWatcher);

        ArrayList<InputFilter> currentFilters = new ArrayList<>(Arrays.asList(pinEntry.getFilters()));

        // At index 0 this filter comes before the field's existing filters. Android applies
        // filters in array order, and the existing ones keep their order after it.
        currentFilters.add(0, new DigitsOnlyFilter());

        InputFilter[] newFiltersArray = currentFilters.toArray(new InputFilter[currentFilters.size()]);

        pinEntry.setFilters(newFiltersArray);

        // Stays null when there are no arguments, which leads to onError below.
        ChallengeV4Res payloadChallengeV4 = null;
        if (getArguments() != null) {

            payloadChallengeV4 = (ChallengeV4Res) getArguments().getSerializable("TRANSACTION_ITEM_KEY");
            pinCode = getArguments().getString("PINCODE_FOR_ENROLL_FINGERPRINT");
        }

        // && binds tighter than ||, so this reads (pin code non-empty) or (no challenge). For
        // example, pinCode "" with a challenge shows the card, while pinCode "1234" reports an
        // error even when a challenge is present.
        if (pinCode != null && !"".equals(pinCode) || payloadChallengeV4 == null) {
            listener.onError(false, "payload_not_valid", "app_error_notify_to_be");
            // Returning early leaves the card views with their layout defaults.
            return rootView;
        }
        else {

            TransactionDescription transactionDescription = payloadChallengeV4.getTransactionDescription();

            if (transactionDescription != null) {

                String service = transactionDescription.getService();

                if (service != null){
                    authCardContentTV.setText(service);
                }

                // The value is formatted as epoch milliseconds twice: as "dd MMM yy" for the date
                // view and as 24-hour "HH:mm" for the time view.
                long transactionTime = transactionDescription.getTime();

                String date = DateUtils.formatEpochMillis(transactionTime, "dd MMM yy");
                String time = DateUtils.formatEpochMillis(transactionTime, "HH:mm");

                authCardDateTV.setText(date);

                authCardTimeTV.setText(time);

                String accessType = transactionDescription.getAccesstype();

                // A null or empty access type leaves the logo as laid out. Any non-empty value
                // other than "spid" gets the CIE logo and description.
                if (accessType != null && !"".equals(accessType)) {

                    if (accessType.equals("spid")) {

                        authCardLogoLoa4IV.setContentDescription(getString(R.string.logoSpidDescription));

                        // Only the exact string "4" picks the level-4 logo. Null or any other
                        // value, such as "3", shows the level-3 SPID logo.
                        if (transactionDescription.getLevel() != null && "4".equals(transactionDescription.getLevel())) {

                            authCardLogoLoa4IV.setImageResource(R.drawable.spid_logo_loa4);
                        } else {

                            authCardLogoLoa4IV.setImageResource(R.drawable.spid_logo_loa3);
                        }

                    } else {

                        authCardLogoLoa4IV.setImageResource(R.drawable.auth_card_logo_cie);
                        authCardLogoLoa4IV.setContentDescription(getString(R.string.logoCieDescription));
                    }
                }
            }
        }

        return rootView;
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
        // After detach, code that still holds this fragment sees a null host.
        this.listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sends one tracking event, built from three string resources, every time the view is
        // created.
        AppUtils.sendTrackingEvent(getString(R.string.dialog_title_cancel_sub_louding), getString(R.string.dialog_message_cancel_sub_louding), getString(R.string.dialog_button_cancel_sub_louding));
    }

}
