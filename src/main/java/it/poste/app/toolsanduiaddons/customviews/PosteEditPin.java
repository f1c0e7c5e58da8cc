/*
 * Builds a numeric PIN field with the same floating label, focus-colored separator and optional
 * show/hide toggle as the password widget, and reuses its layout and view ids. The attribute
 * constructors read PIN-specific styleable attributes into the public fields before calling
 * initViews. initViews relies on those fields to inflate, style and wire the child views. Typing
 * passes through LabelVisibilityWatcher into updateLabelVisibility, a length filter caps the entry
 * at pinLength, and reaching that length hides the keyboard. showPin and hidePin swap the masking
 * transformation and the toggle text.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import it.poste.app.toolsanduiaddons.R;

public class PosteEditPin extends LinearLayout {
    public View separator;
    public CustomTextView labelView;
    public CustomTextView showHideView;
    public CustomEditText pinEdit;
    public String globalFont;
    public String hintMessage;
    public boolean hasShowHide;
    public String showLabel;
    public String hideLabel;
    /**
     * Maximum number of digits. It is used by the LengthFilter and by the keyboard-hiding check.
     * Integer.MAX_VALUE, the default when the attribute is unset, means in effect no cap and no
     * automatic hide.
     */
    public int pinLength;
    public Animation slideInAnimation;
    /**
     * Defaults to true in the attribute constructors and false in the context-only one.
     */
    public boolean separatorPresent;

    public PosteEditPin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // All fields initViews reads are filled before it is called, and the TypedArray is
        // recycled first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PosteEditPin);
        globalFont = a.getString(R.styleable.PosteEditPin_pinGlobalFont);
        hintMessage = a.getString(R.styleable.PosteEditPin_pinHintMessage);
        hasShowHide = a.getBoolean(R.styleable.PosteEditPin_pinHasShowHide, false);
        showLabel = a.getString(R.styleable.PosteEditPin_pinLabelForShowing);
        hideLabel = a.getString(R.styleable.PosteEditPin_pinLabelForHiding);
        pinLength = a.getInteger(R.styleable.PosteEditPin_pinNumberLength, Integer.MAX_VALUE);
        separatorPresent = a.getBoolean(R.styleable.PosteEditPin_isPinSeparatorPresent, true);
        a.recycle();
        initViews(context);
    }

    public PosteEditPin(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same reads as the three-argument constructor, without a default style.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PosteEditPin);
        globalFont = a.getString(R.styleable.PosteEditPin_pinGlobalFont);
        hintMessage = a.getString(R.styleable.PosteEditPin_pinHintMessage);
        hasShowHide = a.getBoolean(R.styleable.PosteEditPin_pinHasShowHide, false);
        showLabel = a.getString(R.styleable.PosteEditPin_pinLabelForShowing);
        hideLabel = a.getString(R.styleable.PosteEditPin_pinLabelForHiding);
        pinLength = a.getInteger(R.styleable.PosteEditPin_pinNumberLength, Integer.MAX_VALUE);
        separatorPresent = a.getBoolean(R.styleable.PosteEditPin_isPinSeparatorPresent, true);
        a.recycle();
        initViews(context);
    }

    /**
     * No attributes are read here, so initViews runs with Java defaults: null strings and false
     * flags, while pinLength takes the same uncapped default as the attribute constructors.
     */
    public PosteEditPin(Context context) {
        super(context);
        pinLength = Integer.MAX_VALUE;
        initViews(context);
    }

    public void showPin() {
        // A null transformation shows the digits; the toggle then offers the hide label.
        pinEdit.setTransformationMethod(null);
        showHideView.setText(hideLabel);
    }

    public void hidePin() {
        // Uses the plain PasswordTransformationMethod, with no exception guarding around it.
        pinEdit.setTransformationMethod(new PasswordTransformationMethod());
        showHideView.setText(showLabel);
    }

    public Editable getText() {
        // Returns the inner field's live Editable, or null while pinEdit is unset.
        return pinEdit == null ? null : pinEdit.getText();
    }

    public void onFinishInflate() {
        // After XML inflation the label state is set without animation and the digits start
        // masked.
        super.onFinishInflate();

        updateLabelVisibility(false, null);
        hidePin();
        if (hasShowHide) {
            showHideView.setText(showLabel);
        }
    }

    public void setError(CharSequence error) {
        if (pinEdit != null) {
            pinEdit.setError(error);
        }
    }

    public void setText(CharSequence text) {
        if (pinEdit != null) {
            pinEdit.setText(text);
        }
    }

    /**
     * Called once by each constructor, after the fields it reads have been set.
     */
    public final void initViews(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuse the password layout
        inflater.inflate(R.layout.poste_edit_password, this);

        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_slide_in_up);

        // Views are looked up by the ids the password layout defines.
        separator = findViewById(R.id.separator);

        if (separatorPresent) {
            separator.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the separator's space, so the widget height stays the same.
            separator.setVisibility(INVISIBLE);
        }

        labelView = findViewById(R.id.cvLabelTV);
        labelView.loadFont(context, globalFont);
        labelView.setText(hintMessage);

        pinEdit = findViewById(R.id.cvPasswordET);
        // Number class input brings up a numeric keyboard. Masking comes from the transformation
        // method set below, not from a password input variation.
        pinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The watcher holds pinEdit, so updateLabelVisibility's identity check matches.
        pinEdit.addTextChangedListener(new LabelVisibilityWatcher
                (pinEdit));
        pinEdit.loadFont(context, globalFont);
        pinEdit.setHint(hintMessage);
        pinEdit.setContentDescription(hintMessage);
        pinEdit.setTransformationMethod
                (new PasswordTransformationMethod());

        // The separator turns blue while the field has focus and grey otherwise.
        pinEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_poste));
                } else {
                    separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_grey));
                }
            }
        });

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(pinLength);
        // Replaces any filters on the field with just the length cap.
        pinEdit.setFilters(FilterArray);

        pinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Example: with pinLength 5, entering the fifth digit makes s.length() equal 5 and
                // the keyboard is hidden. At the default Integer.MAX_VALUE this never happens.
                if (s != null && s.length() == pinLength) {
                    try {
                        // Hide the keyboard once the maximum length is reached
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Any exception, including a context that is not an Activity or no focused
                        // view, is caught and the keyboard stays open.
                        imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
                    }
                    catch (Exception ex) {
                    }
                }
            }
        });

        // Disable the selection menu on the edit text
        pinEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false stops the action mode from starting, so no text selection bar is
                // shown.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        showHideView = findViewById(R.id.cvShowHideTV);
        showHideView.loadFont(context, globalFont);
        // Accessibility services skip the toggle.
        showHideView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        if (hasShowHide) {
            showHideView.setVisibility(View.VISIBLE);
            showHideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing while no digits have been entered.
                    if (pinEdit.getText() == null
                            || pinEdit.getText().length() <= 0) {
                        return;
                    }

                    // A non-null transformation means the digits are masked, so a tap shows them;
                    // when it is null a tap masks them again.
                    if (pinEdit.getTransformationMethod() != null) {
                        showPin();
                    } else {
                        hidePin();
                    }
                }
            });
        } else {
            showHideView.setVisibility(View.GONE);
        }
    }

    /**
     * An empty field hides the label and restores the hint. Any text shows the label, with the
     * slide-in animation only when animate is true.
     */
    public final void updateLabelVisibility(boolean animate, EditText editText) {
        // Calls for other EditTexts are ignored; null means this field, as onFinishInflate uses.
        if (pinEdit == editText || editText == null) {
            if (pinEdit.getText() == null
                    || pinEdit.getText().toString() == null
                    || "".equals(pinEdit.getText().toString())) {
                labelView.setVisibility(View.INVISIBLE);
                pinEdit.setHint(hintMessage);
            } else {
                labelView.setVisibility(View.VISIBLE);
                // Do not use animation the very first time.
                if (animate) {
                    // Reset and clear first, so a reveal restarts the slide from the beginning.
                    slideInAnimation.reset();
                    labelView.clearAnimation();
                    labelView.startAnimation(slideInAnimation);
                }
            }
        }
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        // A null watcher is not added.
        if (textWatcher != null) {
            pinEdit.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Forwards the inner field's text changes to updateLabelVisibility, passing the EditText it
     * was built with.
     */
    public class LabelVisibilityWatcher implements TextWatcher {
        public EditText editText;

        public LabelVisibilityWatcher(EditText editText) {
            this.editText = editText;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Animation is asked for on null or empty text, or when the first digit enters an
            // empty field. Example: typing "1" into "" gives length 1 with before 0, so it
            // animates. "12" has length 2, so no animation. Deleting back to "1" gives before 1,
            // so no animation.
            if (s == null) {
                updateLabelVisibility(true, editText);
            } else {
                if (s.length() == 0) {
                    updateLabelVisibility(true, editText);
                } else {
                    if (s.length() == 1 && before == 0) {
                        updateLabelVisibility(true, editText);
                    } else {
                        updateLabelVisibility(false, editText);
                    }
                }
            }
        }

        public void afterTextChanged(Editable s) {

        }
    }
}
