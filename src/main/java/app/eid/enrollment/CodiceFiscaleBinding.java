/*
 * Binds the code-entry field and confirm button of InsertCodiceFiscaleFragment and handles the
 * confirm tap. The constructor finds both views, stores them on the fragment and attaches a
 * debounced handler that upper-cases non-empty input and checks it with
 * AppUtils.isValidFiscalCode. Valid input is stored on the fragment and passed to its listener;
 * invalid input shows an error dialog. unbind clears the fragment's view fields and the handler
 * and may run only once.
 */
package app.eid.enrollment;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import butterknife.Unbinder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;

import sybevel.posteapp.appposteid.R;
import sybevel.posteapp.appposteid.mrtd.InsertCodiceFiscaleFragment;

import app.support.AppUtils;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

public class CodiceFiscaleBinding<T extends InsertCodiceFiscaleFragment> implements Unbinder {
  public T target;

  public View insertButtonView;

  public CodiceFiscaleBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is missing from the layout; the description string
    // appears only in that failure message.
    view = finder.findRequiredView(source, R.id.insert_cf, "field 'insertCFPid'");
    target.insertCFPid = finder.castView(view, R.id.insert_cf, "field 'insertCFPid'", PosteEditText.class);
    view = finder.findRequiredView(source, R.id.confirm_cf, "field 'insertCFContinueBT' and method 'confirmCF'");
    target.insertCFContinueBT = finder.castView(view, R.id.confirm_cf, "field 'insertCFContinueBT'", CustomButton.class);
    // The button is kept so unbind can remove its click listener.
    insertButtonView = view;
    // DebouncingOnClickListener drops taps arriving right after a handled one, so a quick double
    // tap submits once.
    insertButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        InsertCodiceFiscaleFragment fragment = target;
        // Null or empty input is ignored silently, with neither a dialog nor a submission.
        if (fragment.insertCFPid.getText() != null && fragment.insertCFPid.getText().toString() != null
            && !"".equals(fragment.insertCFPid.getText().toString())) {
          // Input is upper-cased before validation and storage, so lowercase entry validates and
          // is submitted in upper case.
          String codiceFiscale = fragment.insertCFPid.getText().toString().toUpperCase();
          String logMessage = "text inserted : " + codiceFiscale;
          if (AppUtils.isValidFiscalCode(codiceFiscale)) {
            // The code is saved on the fragment before the listener runs, and is saved even when
            // no listener is set.
            fragment.codiceFiscale = codiceFiscale;
            InsertCodiceFiscaleFragment.CodiceFiscaleInteractionListener listener = fragment.listener;
            if (listener != null) {
              listener.submitCodiceFiscale(fragment.codiceFiscale);
            }
          } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setCancelable(true);
            // The OK handler does nothing; the button press closes the dialog, and setCancelable
            // also lets back or an outside tap close it.
            builder.setMessage(R.string.cf_error_message).setNeutralButton(R.string.dialog_ok, new NoOpDialogListener(fragment));
            builder.setTitle(R.string.cf_error_title);
            builder.create().show();
          }
        }
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.insertCFPid = null;
    target.insertCFContinueBT = null;

    insertButtonView.setOnClickListener(null);
    insertButtonView = null;

    this.target = null;
  }
}
