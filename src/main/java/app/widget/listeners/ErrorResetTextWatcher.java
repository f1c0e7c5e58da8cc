package app.widget.listeners;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Custom TextWatcher class to manage text color of EditText and error label of TextInputLayout
 */
public class ErrorResetTextWatcher implements TextWatcher {

    /**
     * EditText in ERROR state
     */
    public EditText editText;


    /**
     * Text color not in ERROR state
     */
    public int textColor;



    public ErrorResetTextWatcher(EditText editText, int textColor){
        this.editText = editText;
        this.textColor = textColor;
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


        // Revert the text color of the edit text
        editText.setTextColor(textColor);


        // Remove the label of the TextInputLayout in ERROR state
        if(editText.getParent() != null && editText.getParent().getParent() != null && editText.getParent().getParent() instanceof TextInputLayout){
            // The layout is looked for two levels above the EditText. With any other nesting, the
            // error label is left as it is.
            TextInputLayout textInputLayout = (TextInputLayout)editText.getParent().getParent();
            textInputLayout.setErrorEnabled(false);
            textInputLayout.setError(null);
        }


        // Remove a leading white space from the EditText
        if(s.toString().startsWith(" ")){
            // Deleting from the Editable fires this watcher again. Each pass strips one leading
            // space, so several leading spaces are removed one call at a time.
            editText.getText().delete(0,1);
        }

    }


    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
