/*
 * Wraps one password field in a composite layout with a floating label, a separator line that
 * changes color on focus, and an optional show/hide toggle. Each attribute constructor reads the
 * styleable attributes into the public fields and then calls initViews. initViews inflates the
 * layout, finds the child views and wires listeners that read those fields, so the fields must be
 * set before it runs. LabelVisibilityWatcher sends each text change to updateLabelVisibility,
 * which shows the label only while the field holds text. showPassword and hidePassword swap the
 * transformation method and update the toggle's text to match.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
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

import app.ui.util.AlphanumericFilter;

import it.poste.app.toolsanduiaddons.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PosteEditPassword extends LinearLayout {
    public View separator;
    public CustomTextView labelView;
    public CustomTextView showHideView;
    public CustomEditText passwordEdit;
    public String globalFont;
    public String hintMessage;
    public boolean hasShowHide;
    public String showLabel;
    public String hideLabel;
    /**
     * Maximum number of characters. It feeds both the LengthFilter and the check that hides the
     * keyboard. When the attribute is not set it is Integer.MAX_VALUE, so there is in effect no
     * cap and the keyboard is not hidden automatically.
     */
    public int passwordLength;
    /**
     * Loaded once in initViews and reused for every label reveal, which is why it is reset before
     * each start.
     */
    public Animation slideInAnimation;
    /**
     * Defaults to true in the attribute constructors; the context-only constructor leaves it
     * false, so the separator starts invisible there.
     */
    public boolean separatorPresent;

    public PosteEditPassword (Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        // Every field initViews depends on is read here and the TypedArray is recycled before
        // initViews runs. Moving initViews above these reads would style the views with null and
        // default values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PosteEditPassword);
        globalFont = a.getString(R.styleable.PosteEditPassword_globalFont);
        hintMessage = a.getString(R.styleable.PosteEditPassword_hintMessage);
        hasShowHide = a.getBoolean(R.styleable.PosteEditPassword_hasShowHide, false);
        showLabel = a.getString(R.styleable.PosteEditPassword_labelForShowing);
        hideLabel = a.getString(R.styleable.PosteEditPassword_labelForHiding);
        passwordLength = a.getInteger(R.styleable.PosteEditPassword_passwordLength, Integer.MAX_VALUE);
        separatorPresent = a.getBoolean(R.styleable.PosteEditPassword_isSeparatorPresent, true);
        a.recycle();
        initViews (context);
    }

    public PosteEditPassword (Context context, AttributeSet attrs) {
        super (context, attrs);
        // Same attribute reads as the three-argument constructor, without a default style.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PosteEditPassword);
        globalFont = a.getString(R.styleable.PosteEditPassword_globalFont);
        hintMessage = a.getString(R.styleable.PosteEditPassword_hintMessage);
        hasShowHide = a.getBoolean(R.styleable.PosteEditPassword_hasShowHide, false);
        showLabel = a.getString(R.styleable.PosteEditPassword_labelForShowing);
        hideLabel = a.getString(R.styleable.PosteEditPassword_labelForHiding);
        passwordLength = a.getInteger(R.styleable.PosteEditPassword_passwordLength, Integer.MAX_VALUE);
        separatorPresent = a.getBoolean(R.styleable.PosteEditPassword_isSeparatorPresent, true);
        a.recycle();
        initViews (context);
    }

    /**
     * No attributes are read here, so initViews runs with Java defaults: null strings and false
     * flags, while passwordLength is set to Integer.MAX_VALUE as in the attribute constructors.
     */
    public PosteEditPassword (Context context) {
        super (context);
        passwordLength = Integer.MAX_VALUE;
        initViews (context);
    }

    /**
     * Copies the filters already on the field and puts an AlphanumericFilter at index 0, so the
     * LengthFilter set in initViews is kept. Filters run in array order, so the length cap applies
     * to the alphanumeric filter's output. Each call adds another AlphanumericFilter.
     */
    public void addInputFilter () {
        final ArrayList<InputFilter> filterList =
                new ArrayList<InputFilter> (Arrays.asList
                        (passwordEdit.getFilters ()));
        filterList.add (0, new AlphanumericFilter ());
        final InputFilter[] outputFilter = new InputFilter [filterList.size ()];
        passwordEdit.setFilters (filterList.toArray (outputFilter));
    }

    /**
     * A null transformation shows the raw text; the toggle then offers the hide label.
     */
    public void showPassword () {
        passwordEdit.setTransformationMethod (null);
        showHideView.setText (hideLabel);
    }

    public void hidePassword () {
        // A new instance is created on every call, and the toggle goes back to offering the show
        // label.
        passwordEdit.setTransformationMethod (new SafePasswordTransformation ());
        showHideView.setText (showLabel);
    }

    public Editable getText () {
        // Returns the inner field's live Editable, or null while passwordEdit is unset.
        return passwordEdit == null ? null : passwordEdit.getText ();
    }

    /**
     * Runs after XML inflation. It sets the label state without animation, using null so the
     * field's own text decides, and starts the text masked.
     */
    public void onFinishInflate () {
        super.onFinishInflate ();

        updateLabelVisibility (false, null);
        hidePassword ();
        if (hasShowHide) {
            showHideView.setText (showLabel);
        }
    }

    public void setError (CharSequence error) {
        if (passwordEdit != null) {
            passwordEdit.setError (error);
        }
    }

    public void setText (CharSequence text) {
        if (passwordEdit != null) {
            passwordEdit.setText (text);
        }
    }
    /**
     * Each constructor calls this once, after the fields are set; findViewById depends on the ids
     * in poste_edit_password.
     */
    public final void initViews (final Context context) {
        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        inflater.inflate (R.layout.poste_edit_password, this);

        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.animation_slide_in_up);
        separator = findViewById (R.id.separator);

        if (separatorPresent) {
            separator.setVisibility (VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the separator's space in the layout, so the height
            // does not change.
            separator.setVisibility (INVISIBLE);
        }

        labelView = findViewById (R.id.cvLabelTV);
        labelView.loadFont(context, globalFont);
        labelView.setText (hintMessage);

        passwordEdit = findViewById (R.id.cvPasswordET);
        // The watcher holds passwordEdit itself, so the identity check in updateLabelVisibility
        // matches and the label reacts to every change.
        passwordEdit.addTextChangedListener (new LabelVisibilityWatcher
                (passwordEdit));
        passwordEdit.loadFont(context, globalFont);
        passwordEdit.setHint (hintMessage);
        passwordEdit.setContentDescription (hintMessage);
        passwordEdit.setTransformationMethod
                (new SafePasswordTransformation ());

        // Blue while the field has focus, grey otherwise. A later setOnFocusChangeListener on
        // passwordEdit would replace this listener.
        passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blue_poste));
                } else {
                    separator.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_grey));
                }
            }
        });

        InputFilter[] FilterArray = new InputFilter [1];
        FilterArray[0] = new InputFilter.LengthFilter (passwordLength);
        // setFilters replaces every filter the field had, leaving only the length cap;
        // addInputFilter adds on top of it.
        passwordEdit.setFilters (FilterArray);

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: with passwordLength 8, typing the eighth character makes s.length()
                // equal 8 and the keyboard is hidden. Longer input is cut by the LengthFilter, and
                // at the default Integer.MAX_VALUE the test is never met.
                if (s != null && s.length() == passwordLength) {
                    try {
                        // Hide the keyboard once the maximum length is reached
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The window token comes from the Activity's focused view. Any exception,
                        // such as one from a context that is not an Activity or from no view
                        // having focus, is caught and the keyboard stays open.
                        imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
                    }
                    catch (Exception ex) {

                    }
                }

            }
        });

        // Disable the selection menu on the edit text
        passwordEdit.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false here stops the action mode from starting, so no cut, copy or
                // paste bar appears on a long press.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        showHideView = findViewById (R.id.cvShowHideTV);
        showHideView.loadFont(context, globalFont);
        // Keeps accessibility services from focusing or reading the toggle.
        showHideView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        if (hasShowHide) {
            showHideView.setVisibility(View.VISIBLE);
            showHideView.setOnClickListener (new View.OnClickListener () {
                @Override
                public void onClick (View v) {
                    // Taps on the toggle do nothing while the field is empty.
                    if (passwordEdit.getText () == null
                        || passwordEdit.getText ().length () <= 0) {
                        return;
                    }

                    // A non-null transformation means the text is masked, so a tap reveals it;
                    // when it is null a tap masks it again.
                    if (passwordEdit.getTransformationMethod () != null) {
                        showPassword ();
                    } else {
                        hidePassword ();
                    }
                }
            });
        } else {
            showHideView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the floating label when the field has text and hides it, restoring the hint, when the
     * field is empty. animate only matters on the show path.
     */
    public final void updateLabelVisibility (boolean animate, EditText editText) {
        // Calls made for any other EditText are ignored. null stands for this field, as
        // onFinishInflate passes.
        if (passwordEdit == editText || editText == null) {
            if (passwordEdit.getText () == null
                    || passwordEdit.getText ().toString () == null
                    || "".equals (passwordEdit.getText ().toString ())) {
                labelView.setVisibility (View.INVISIBLE);
                passwordEdit.setHint (hintMessage);
            } else {
                labelView.setVisibility (View.VISIBLE);
                // Do not use animation the very first time.
                if (animate) {
                    // Resetting the animation and clearing the label's current one makes a reveal
                    // restart from the beginning even if a slide is still running.
                    slideInAnimation.reset ();
                    labelView.clearAnimation ();
                    labelView.startAnimation (slideInAnimation);
                }
            }
        }
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        // A null watcher is ignored, so nothing is added.
        if (textWatcher != null) {
            passwordEdit.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Delegates every PasswordTransformationMethod callback inside a try/catch. If the superclass
     * throws, getTransformation returns null and the other callbacks just return.
     */
    public class SafePasswordTransformation extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            try {
                return super.getTransformation(source, view);
            } catch (Exception ex) {
                ex.getLocalizedMessage();
                return null;
            }
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
            try {
                super.onTextChanged(text, start, lengthBefore, lengthAfter);
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int after, int before) {
            try {
                super.beforeTextChanged(s, start, after, before);
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
            try {
                super.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                super.afterTextChanged(s);
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
    }
    /**
     * Bridges the inner field's text changes to updateLabelVisibility, passing the EditText it was
     * built with.
     */
    public class LabelVisibilityWatcher implements TextWatcher {
        public EditText editText;

        public LabelVisibilityWatcher (EditText editText) {
            this.editText = editText;
        }

        public void beforeTextChanged (CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged (CharSequence s, int start, int before, int count) {
            // Animation is asked for when text becomes null or empty, or when the first character
            // enters an empty field. Example: typing "a" into "" gives length 1 with before 0, so
            // it animates. Typing "b" next gives length 2, so no animation. Deleting from "ab" to
            // "a" gives before 1, so no animation. Pasting "abc" into "" gives length 3, so the
            // label appears without animating.
            if (s == null) {
                updateLabelVisibility (true, editText);
            } else {
                if (s.length () == 0) {
                    updateLabelVisibility (true, editText);
                } else {
                    if (s.length () == 1 && before == 0) {
                        updateLabelVisibility (true, editText);
                    } else {
                        updateLabelVisibility (false, editText);
                    }
                }
            }
        }

        public void afterTextChanged (Editable s) {

        }

    }

}
