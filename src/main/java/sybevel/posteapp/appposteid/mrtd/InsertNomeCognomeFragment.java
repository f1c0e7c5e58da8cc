/*
 * Collects a first name and a surname in two edit fields and keeps a continue button enabled only
 * while both fields hold text. onCreateView binds the views through ButterKnife, and onDestroyView
 * unbinds them. onResume styles the host activity's toolbar and attaches one text watcher per
 * field, and each watcher re-runs isFormValid on every edit. The watchersAdded flag keeps the
 * watchers from piling up across resumes, and it is cleared with the view so a recreated view gets
 * its own watchers. The host context is kept as the listener when it implements
 * InsertNomeCognomeListener, and it is dropped in onDetach.
 */
package sybevel.posteapp.appposteid.mrtd;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

import sybevel.posteapp.appposteid.BaseAct;

public class InsertNomeCognomeFragment extends Fragment {

    public final static String TAG = InsertNomeCognomeFragment.class.getSimpleName();

    /**
     * Set in onCreateView by ButterKnife.bind and released in onDestroyView, so view references do
     * not outlive the view.
     */
    public Unbinder unbinder;

    /**
     * Holds the host context only when it implements InsertNomeCognomeListener, otherwise null;
     * cleared again in onDetach.
     */
    public InsertNomeCognomeListener listener;

    /**
     * isFormValid and the watchers in onResume read this field and the two below, so all three
     * must be bound before onResume runs.
     */
    public PosteEditText insertNomePET;

    public PosteEditText insertCognomePET;

    public CustomButton insertDataContinueBT;

    /**
     * True once onResume has attached the two watchers. It is reset in onDestroyView, so each new
     * view gets exactly one pair however often the fragment pauses and resumes.
     */
    private boolean watchersAdded;

    /**
     * True only when both fields hold non-empty text, and whitespace counts as text. Example:
     * "Anna" and "" gives false, "Anna" and " " gives true.
     */
    public final boolean isFormValid() {
        return insertNomePET.getText() != null
                && insertNomePET.getText().toString() != null
                && !"".equals(insertNomePET.getText().toString())
                && insertCognomePET.getText() != null
                && insertCognomePET.getText().toString() != null
                && !"".equals(insertCognomePET.getText().toString());
    }

    /**
     * Listener che riceve nome e cognome inseriti
     */
    public interface InsertNomeCognomeListener {

        /**
         * @param nome il nome
         * @param cognome il cognome
         */
        void onNameAndSurnameEntered(String nome, String cognome);
    }


    /**
     * The context becomes the listener only if it implements the interface; in every other case
     * listener keeps its current value.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            if (context instanceof InsertNomeCognomeListener) {
                listener = (InsertNomeCognomeListener) context;
            } else {
                String message = context.toString()
                        + " must implement InsertCodiceFIscaleInteractionListener";
            }
            } catch (ClassCastException e) {
            String message = context.toString() + " must implement InsertCodiceFIscaleInteractionListener";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View v = inflater.inflate(2131492966, container, false);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder stays null if onCreateView never ran, for example when the view was never
        // created.
        if (null != unbinder) {
            unbinder.unbind();
        }
        watchersAdded = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // getActivity() returns null when the fragment is detached; the check below covers that
        // case before the toolbar is touched.
        BaseAct baseAct = (BaseAct)getActivity();
        if (baseAct != null) {
            PosteToolbar posteToolbar = baseAct.getToolbar();
            if (posteToolbar != null) {
                posteToolbar.setTitleText(getString(2131756065));
                posteToolbar.setBackgroundColor(2131099734);
                posteToolbar.setVisibility(View.VISIBLE);
            }
        }

        if (!watchersAdded) {
            watchersAdded = true;

            insertNomePET.addTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                   // Runs on every change to the name field; the surname watcher does the same, so
                   // an edit in either field can enable or disable the button.
                   insertDataContinueBT.setCustomEnabled(isFormValid());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            insertCognomePET.addTextWatcher(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    insertDataContinueBT.setCustomEnabled(isFormValid());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }

        // Sets the state once on each resume, because the watchers fire only on later edits and
        // the fields may already hold restored text.
        insertDataContinueBT.setCustomEnabled(isFormValid());
    }
}
