/*
 * Shows a form where the user types their old code and passes it to the host activity, which must
 * implement InsertOldPIDCallback. The proceed button checks the text, clears the field and calls
 * onPidConfirmed. An invalid entry opens a retry/interrupt dialog, and choosing interrupt logs the
 * user out. The cancel button asks the host to log out. ButterKnife binds the code field in
 * onCreateView and onDestroyView releases it; InsertOldPIDMarshmallowFragment reuses this view and
 * the protected enteredPid.
 */
package sybevel.posteapp.appposteid.migration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditPassword;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.loginout.LoginAct;
import app.network.SharedCookieJar;

public class InsertOldPIDFragment extends Fragment {

    private String logTag = InsertOldPIDFragment.class.getName();
    /**
     * Returned by ButterKnife.bind and kept so that onDestroyView can release the bindings made
     * for the inflated view.
     */
    protected Unbinder unbinder;
    @BindView(R.id.codeLoginPosteIDCodePET)
    PosteEditPassword codeLoginPosteIDCodePET;
    /**
     * These are looked up with findViewById rather than bound, so they are set only after
     * onCreateView has run.
     */
    CustomButton proceedButton;
    Button cancelButton;
    /**
     * Holds the last code read on proceed; it is protected so the fingerprint subclass can
     * overwrite it before reporting it.
     */
    protected String enteredPid;

    public InsertOldPIDFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_insert_old_poste_id_code, container, false);
        // Binding must come after inflation and before the listeners below read
        // codeLoginPosteIDCodePET.
        unbinder = ButterKnife.bind(this, inflate);

        proceedButton = (CustomButton) inflate.findViewById(R.id.enrPoceedBT);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                boolean valido = true;
                String msg = getString(R.string.msg_alert_poteid_not_valid);
                enteredPid = codeLoginPosteIDCodePET.getText().toString();

                // An empty field selects the required-field message, so "" fails here and skips
                // the length check.
                if (enteredPid == null || "".equals(enteredPid)) {
                    msg = getString(R.string.msg_alert_field_posteid_obbl);
                    valido = false;
                }

                if (valido == true) {
                    // Only a length of exactly 6 passes: "12345" or "1234567" gets the length
                    // message, while "123456" goes on.
                    if (enteredPid != null && enteredPid.length() != 6) {
                        valido = false;
                        msg = getString(R.string.msg_alert_pid_len_not_valid);
                    }

                }

                if (valido) {
                    // The field is cleared before the callback, so a later return to this form
                    // finds it empty.
                    codeLoginPosteIDCodePET.setText(null);
                    // The cast throws ClassCastException if the host activity does not implement
                    // InsertOldPIDCallback.
                    final InsertOldPIDCallback callback = (InsertOldPIDCallback) getActivity();
                    callback.onPidConfirmed(enteredPid);
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Retry has an empty handler, so it only closes the dialog and leaves the
                    // typed text for editing.
                    builder.setMessage(msg).setPositiveButton(R.string.title_riprova, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                            .setNegativeButton(R.string.btn_label_interrompi, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Interrupt drops all cookies, opens LoginAct and finishes the
                                    // host activity, which ends the flow.
                                    SharedCookieJar.getInstance().clear();
                                    Intent resultIntent = new Intent(InsertOldPIDFragment.this.getContext(), LoginAct.class);
                                    startActivity(resultIntent);
                                    getActivity().finish();

                                }
                            });
                    builder.setTitle(R.string.title_avviso);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        cancelButton = (Button) inflate.findViewById(R.id.enrCancelBT);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final InsertOldPIDCallback callback = (InsertOldPIDCallback) getActivity();
                // The host decides what cancel means; MigrationAct answers by logging out.
                callback.onLogoutRequested();
            }
        });

        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bindings from onCreateView are released here; unbinder is set only in onCreateView.
        unbinder.unbind();
    }

    /**
     * The host activity must answer three events: a confirmed code, a switch to the plain form
     * (called by the fingerprint subclass), or a logout.
     */
    interface InsertOldPIDCallback {
        void onPidConfirmed(String pid);

        void onUseFallback();

        void onLogoutRequested();
    }
}
