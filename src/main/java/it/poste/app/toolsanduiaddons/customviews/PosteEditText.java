/*
 * Builds a labelled text-entry field from the poste_edit_text layout: a label, an editable text
 * box and a separator line. Each constructor reads the XML attributes into the public fields first
 * and only then calls initViews, which applies those fields to the inflated children, so attribute
 * reading must come before inflation. A text watcher on the box calls updateLabelVisibility on
 * every edit. That method shows the label as a caption once text exists and hides it when the box
 * is empty. onFinishInflate runs the same check once, without animation.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import it.poste.app.toolsanduiaddons.R;

public class PosteEditText extends LinearLayout {

    /**
     * Loaded once in initViews and reused; updateLabelVisibility resets it before each start so
     * that repeated edits replay it from the beginning.
     */
    public Animation slideInAnimation;

    /**
     * Used both as the label text and as the box's hint; updateLabelVisibility puts it back as the
     * hint whenever the box becomes empty.
     */
    public String hint;
    public boolean showSeparator;
    public int inputType;
    public String commonFont;

    public CustomTextView labelTextView;
    public CustomEditText dataEditText;
    public View separator;

    /**
     * Reads no attributes, so the fields keep Java defaults when initViews runs: showSeparator
     * false hides the separator, inputType 0 is passed to the box, and hint and commonFont are
     * null.
     */
    public PosteEditText(Context context) {
        super(context);
        initViews(context);
    }

    public PosteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Missing attributes fall back to a shown separator and plain text input, while hint and
        // font stay null when absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PosteEditText);

        commonFont = typedArray.getString(R.styleable.PosteEditText_commonFont);
        hint = typedArray.getString(R.styleable.PosteEditText_hintText);
        showSeparator = typedArray.getBoolean(R.styleable.PosteEditText_showSeparator, true);
        inputType = typedArray.getInt(R.styleable.PosteEditText_android_inputType, InputType.TYPE_CLASS_TEXT);
        // The TypedArray is recycled before initViews, which needs only the values already copied
        // into fields.
        typedArray.recycle();

        initViews(context);
    }

    public PosteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PosteEditText);

        commonFont = typedArray.getString(R.styleable.PosteEditText_commonFont);
        hint = typedArray.getString(R.styleable.PosteEditText_hintText);
        showSeparator = typedArray.getBoolean(R.styleable.PosteEditText_showSeparator, true);
        inputType = typedArray.getInt(R.styleable.PosteEditText_android_inputType, InputType.TYPE_CLASS_TEXT);
        typedArray.recycle();

        initViews(context);
    }

    /**
     * Must run after the fields are set, since it reads showSeparator, commonFont, hint and
     * inputType; it also assigns the child-view fields that every other method uses.
     */
    public final void initViews(Context context) {

        final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        vi.inflate(R.layout.poste_edit_text, this);

        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_slide_in_up);

        separator = findViewById(R.id.separator);

        // INVISIBLE rather than GONE keeps the separator's space in the layout.
        if(showSeparator) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.INVISIBLE);
        }

        labelTextView = findViewById(R.id.cvLabelTV);
        labelTextView.loadFont(context, commonFont);
        labelTextView.setText(hint);

        dataEditText = findViewById(R.id.cvDataET);
        // The watcher keeps a reference to this box, so updateLabelVisibility can tell its edits
        // apart from those of any other view.
        dataEditText.addTextChangedListener(new EditTextWatcher(dataEditText));

        // Highlight the separator while the field has focus
        dataEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus)
                    separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_poste));
                else
                    separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_grey));
            }
        });

        dataEditText.loadFont(context, commonFont);
        dataEditText.setInputType(inputType);
        dataEditText.setHint(hint);
    }

    // Shows the floating label only when the field has content, optionally sliding it in
    public final void updateLabelVisibility(boolean animated, EditText sourceEditText) {

        // A null source is how onFinishInflate forces the check; any other EditText is ignored, so
        // a watcher built around a different view cannot change this label.
        if(dataEditText == sourceEditText || sourceEditText == null) {

            // Empty text is treated like missing text: the label is hidden and the hint restored,
            // and the animated flag has no effect in this branch.
            if(dataEditText.getText() == null
                    || dataEditText.getText().toString() == null
                    || "".equals(dataEditText.getText().toString())) {

                labelTextView.setVisibility(View.INVISIBLE);

                dataEditText.setHint(hint);

            } else {

                labelTextView.setVisibility(View.VISIBLE);

                // Resetting and clearing first lets the slide-in restart from its beginning even
                // if an earlier run is still playing.
                if(animated) {
                    slideInAnimation.reset();
                    labelTextView.clearAnimation();
                    labelTextView.startAnimation(slideInAnimation);
                }
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Syncs the label with whatever text the box holds once inflation ends, without animating,
        // so an empty box starts with its label hidden.
        updateLabelVisibility(false, null);
    }

    /**
     * Declared as an inner class so that it can call updateLabelVisibility on the enclosing view.
     */
    public class EditTextWatcher implements TextWatcher {

        public EditText editText;

        public EditTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Animate the label when the field becomes empty or receives its first character
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Animation is requested only when the text becomes empty or goes from nothing to one
            // character. For example, typing 'a' into an empty box gives length 1 and before 0, so
            // it animates. Pasting 'abc' gives length 3, and typing a second character gives
            // length 2; both update without animation.
            if(s == null) {
                updateLabelVisibility(true, editText);
            } else if(s.length() == 0) {
                updateLabelVisibility(true, editText);
            } else if(s.length() == 1 && before == 0) {
                updateLabelVisibility(true, editText);
            } else {
                updateLabelVisibility(false, editText);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Returns null only when the box field is unset; the other accessors below share that guard.
     */
    public Editable getText() {
        return dataEditText == null ? null : dataEditText.getText();
    }

    public void setText(CharSequence text) {

        if(dataEditText != null)
            dataEditText.setText(text);
    }

    public void setError(CharSequence error) {

        if(dataEditText != null)
            dataEditText.setError(error);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        if(dataEditText != null && textWatcher != null)
            dataEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Unlike the other setters, it has no null check and relies on initViews having assigned the
     * box.
     */
    public void setInputType(int inputType) {
        dataEditText.setInputType(inputType);
    }

    /**
     * Passing false makes the box both disabled and unclickable; passing true restores both.
     */
    public void setEditable(boolean editable) {
        if(dataEditText != null){
            dataEditText.setEnabled(editable);
            dataEditText.setClickable(editable);
        }
    }

    /**
     * Updates the stored hint as well, so when the box next empties, updateLabelVisibility
     * restores the new text rather than the old one.
     */
    public void setHint(String hint){
        this.hint = hint;
        dataEditText.setHint(this.hint);
        labelTextView.setText(this.hint);
    }
}
