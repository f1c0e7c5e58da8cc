/*
 * Collects a code in a pin entry field and hands it to the host activity, which has to implement
 * FingerprintListener. An optional FingerprintAction is read from the arguments in onCreate and
 * passed along unchanged with every code. ButterKnife binds the views in onCreateView and unbinds
 * them in onDestroyView. The forgot link calls hideProgress on the host.
 */
package sybevel.posteapp.appposteid.settings;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.ui.settings.FingerprintAction;
import app.ui.settings.FingerprintListener;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PinEntryEditText;

import java.util.ArrayList;
import java.util.Arrays;

import app.ui.util.AlphanumericFilter;

public class InsertPIDFragment extends Fragment {

    /**
     * Null unless the arguments carry a serialized FingerprintAction under its simple class name.
     */
    public FingerprintAction pidArgument;

    public PinEntryEditText codeLoginPosteIDCodePET;

    public CustomTextView codeForgotTV;

    /**
     * Set in onCreateView and released in onDestroyView; the bound view fields are meant for use
     * between those two calls.
     */
    public Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if( getArguments() != null ) {

            Bundle b = getArguments();


            if(b.containsKey(FingerprintAction.class.getSimpleName())) {

                pidArgument = (FingerprintAction)b.getSerializable(FingerprintAction.class.getSimpleName());

            }
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(2131492969, container, false);
        unbinder = ButterKnife.bind(this, view);

        codeLoginPosteIDCodePET.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    final int len = editable.length();
                    // Fires each time the length becomes exactly 6, for example after the sixth
                    // character is typed. The later clear to an empty field does not fire it.
                    if (len == 6) {
                        // The code is passed as a char array. A host that does not implement
                        // FingerprintListener causes a ClassCastException here.
                        char[] cToArray = editable.toString().toCharArray();
                        ((FingerprintListener) getActivity()).onPinConfirmed(cToArray, pidArgument);
                        // The field is cleared 400 ms later on the current thread's looper, so a
                        // new code can be entered. The null check covers the field having been
                        // cleared by then.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (codeLoginPosteIDCodePET != null) {
                                    codeLoginPosteIDCodePET.setText("");
                                }
                            }
                        }, 400);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        ArrayList<InputFilter> ips = new ArrayList<>(Arrays.asList(codeLoginPosteIDCodePET.getFilters()));
        // The alphanumeric filter is inserted at index 0, so it runs before the filters the field
        // already had.
        ips.add(0, new AlphanumericFilter());
        InputFilter[] ipsFinal = ips.toArray(new InputFilter[ips.size()]);

        codeLoginPosteIDCodePET.setFilters(ipsFinal);


        codeForgotTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((FingerprintListener) getActivity()).hideProgress();
            }
        });

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }


}
