/*
 * Binds three views of an InsertNomeCognomeFragment by id and attaches a debouncing click handler
 * to the continue button. On each click the handler checks that both name fields are filled in,
 * trims them, and passes them to the fragment's listener. unbind reverses the binding; a second
 * call throws.
 */
package app.eid.enrollment;

import android.view.View;

import butterknife.Unbinder;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import it.poste.app.toolsanduiaddons.customviews.CustomButton;
import it.poste.app.toolsanduiaddons.customviews.PosteEditText;

import sybevel.posteapp.appposteid.mrtd.InsertNomeCognomeFragment;

public class InsertNomeCognomeFragmentBinding<T extends InsertNomeCognomeFragment> implements Unbinder {
  public T target;

  public View view;

  public InsertNomeCognomeFragmentBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    // findRequiredView and castView take the description string, so a missing or mistyped view is
    // reported under the field's name.
    target.insertNomePET = finder.castView(view = finder.findRequiredView(source, 2131296611, "field 'insertNomePET'"), 2131296611, "field 'insertNomePET'", PosteEditText.class);
    target.insertCognomePET = finder.castView(view = finder.findRequiredView(source, 2131296607, "field 'insertCognomePET'"), 2131296607, "field 'insertCognomePET'", PosteEditText.class);
    target.insertDataContinueBT = finder.castView(view = finder.findRequiredView(source, 2131296608, "field 'insertDataContinueBT' and method 'confirmCF'"), 2131296608, "field 'insertDataContinueBT'", CustomButton.class);
    // Because view is reassigned for each lookup, it ends up holding the continue button, and that
    // is the view that receives the click handler.
    this.view = view;
    // DebouncingOnClickListener routes clicks to doClick and filters out repeated taps that arrive
    // close together.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        InsertNomeCognomeFragment fragment = target;


        // Either name being null or empty ends the click silently. The check runs before trimming,
        // so a name made only of spaces passes and is sent as an empty string.
        if (fragment.insertNomePET.getText() == null || fragment.insertNomePET.getText().toString() == null
                || "".equals(fragment.insertNomePET.getText().toString())
                || fragment.insertCognomePET.getText() == null || fragment.insertCognomePET.getText().toString() == null
                || "".equals(fragment.insertCognomePET.getText().toString()))
          return;

        // read code from GUI
        String nome = fragment.insertNomePET.getText().toString().trim();
        String cognome = fragment.insertCognomePET.getText().toString().trim();

        // notify listener
        if (fragment.listener != null)
          fragment.listener.onNameAndSurnameEntered(nome, cognome);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is cleared at the end of unbind, so this guard makes a second unbind fail rather than
    // silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.insertNomePET = null;
    target.insertCognomePET = null;
    target.insertDataContinueBT = null;

    // Removing the click handler drops the handler's reference to the fragment.
    view.setOnClickListener(null);
    view = null;

    this.target = null;
  }
}
