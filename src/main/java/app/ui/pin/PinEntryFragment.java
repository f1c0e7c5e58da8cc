/*
 * Asks for a PIN and passes the entered text to the host activity through PinCallback.
 * PinTextWatcher and onResume both use isPinNotEmpty to mark the continue button enabled only
 * while the field holds text. If continue is pressed with an empty field, a dialog lets the user
 * stay on the screen or go back to login. Going back clears SharedCookieJar and the AppState
 * tracking data, starts LoginAct and finishes the host. The host must be a BaseAct and implement
 * PinCallback.
 */
package app.ui.pin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.network.SharedCookieJar;
import app.support.AppState;
import app.support.AppUtils;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditPin;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import sybevel.posteapp.appposteid.BaseAct;
import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;

/**
 * A fragment that asks the user for the PIN and hands it to the hosting activity. Without a PIN
 * the user can either stay on the screen or cancel and go back to the login.
 */
public class PinEntryFragment extends Fragment {

    /**
     * Both fields are assigned in onCreateView. PinTextWatcher, isPinNotEmpty and onResume read
     * them, so these must not run before the view exists.
     */
    public CustomButton continueButton;
    public PosteEditPin pinField;

    /**
     * A TextWatcher to manage the user input on the pin field.
     */
    public class PinTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every keystroke or deletion, so clearing the field turns the button off
            // again at once.
            if (isPinNotEmpty()) {
                continueButton.setCustomEnabled(true);
            } else {
                continueButton.setCustomEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = inflater.inflate(2131492968, container, false);

        PosteToolbar ptb = ((BaseAct) getActivity()).getToolbar();
        ptb.setTitleText(2131756077);
        ptb.setBackgroundColor(2131099734);

        pinField = (PosteEditPin) contentView.findViewById(R.id.fep_pin_field);
        pinField.addTextWatcher(new PinTextWatcher());

        continueButton = contentView.findViewById(R.id.bd_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getString(2131755703);

                if (isPinNotEmpty()) {
                    // The field is masked before the host is called, and the PIN is then handed
                    // over as a String.
                    pinField.hidePin();

                    // Throws ClassCastException if the host activity does not implement
                    // PinCallback.
                    final PinCallback callback = (PinCallback) getActivity();
                    callback.onPinSubmitted(pinField.getText().toString());

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(message)
                            .setPositiveButton(2131756087, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Nothing to do: the dialog just closes.
                                }
                            })
                            .setNegativeButton(2131755339, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cookies and tracking data are cleared before LoginAct
                                    // starts, so the login screen opens without the earlier
                                    // cookies. finish() then closes the host activity.
                                    SharedCookieJar.getInstance().clear();
                                    AppState.getInstance().trackingData = null;

                                    Intent intent = new Intent(getContext(), LoginAct.class);

                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            });
                    builder.setTitle(2131756058);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        return contentView;
    }

    /**
     * Checks whether a PIN has been entered.
     *
     * @return false if the pin field is empty or null, true otherwise.
     */
    public final boolean isPinNotEmpty() {
        String pin = pinField.getText().toString();
        // For example, a field holding "1234" gives true and an empty field gives false.
        // Whitespace alone counts as entered text.
        return pin != null && !"".equals(pin);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the button state on resume, because the watcher only fires when the text changes
        // and an untouched field would otherwise leave the button as inflated.
        if (isPinNotEmpty()) {
            continueButton.setCustomEnabled(true);
        } else {
            continueButton.setCustomEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sent from onViewCreated, after onCreateView has returned, so it fires each time the view
        // is created.
        AppUtils.sendTrackingEvent(getString(2131755178),getString(2131755179),  getString(2131755292));
    }
}
