/*
 * Date field made of a floating label, a separator line and a CustomEditText inflated from
 * poste_edit_date. The attribute constructors read the font, the hint text and the separator flag
 * before initView, because initView applies them. DateTextWatcher rewrites each edit into a
 * two-digit, two-digit, four-digit form separated by slashes. It fills missing positions from a
 * mask, clamps the month and year, and limits the day to the month's length. refreshVisibility
 * shows the label while the field has text and hides it when empty. A focus listener colors the
 * separator.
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.poste.app.toolsanduiaddons.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class PosteEditDate extends LinearLayout{

    /**
     * Holds the label, which is visible only while the field has text. Its text is the same string
     * used as the hint.
     */
    public CustomTextView label;
    public CustomEditText dataEditText;
    public View separator;
    public String font;
    public String text;
    /**
     * Defaults to true when the attribute is absent. The single-argument constructor leaves it
     * false, so the separator is hidden there.
     */
    public boolean hasSeparator;
    public Animation slideInAnimation;

    public PosteEditDate(Context context) {
        super(context);
        initView(context);
    }

    public PosteEditDate(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.PosteEditDate);
        font = ta.getString(R.styleable.PosteEditDate_editDateFont);
        text = ta.getString(R.styleable.PosteEditDate_editDateText);
        hasSeparator = ta.getBoolean(R.styleable.PosteEditDate_editDateHasSeparator,true);
        ta.recycle();
        initView(context);
    }

    public PosteEditDate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.PosteEditDate);
        font = ta.getString(R.styleable.PosteEditDate_editDateFont);
        text = ta.getString(R.styleable.PosteEditDate_editDateText);
        hasSeparator = ta.getBoolean(R.styleable.PosteEditDate_editDateHasSeparator,true);
        ta.recycle();
        initView(context);
    }

    /**
     * Inflation must run first, because every findViewById below searches the children it adds.
     * The inflated children must be a CustomTextView and a CustomEditText, or the assignments
     * fail.
     */
    public final void initView(Context context){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.poste_edit_date, this, true);
        slideInAnimation = AnimationUtils.loadAnimation(context,R.anim.animation_slide_in_up);
        separator = findViewById(R.id.separator);
        if(hasSeparator){
            separator.setVisibility(VISIBLE);
        }else{
            // INVISIBLE rather than GONE, so the separator keeps its space in the layout.
            separator.setVisibility(INVISIBLE);
        }
        label = findViewById(R.id.cvLabelTV);
        label.loadFont(context,font);
        label.setText(text);
        dataEditText = findViewById(R.id.cvDataET);
        // Adds the date watcher, which reformats the field's text as the user edits it.
        dataEditText.addTextChangedListener(new DateTextWatcher(dataEditText));
        dataEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The separator is blue while the field has focus and grey otherwise.
                    separator.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.blue_poste));
                } else {
                    separator.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.background_grey));
                }
            }
        });
        dataEditText.loadFont(context,font);
        dataEditText.setInputType(InputType.TYPE_CLASS_DATETIME);
        dataEditText.setHint(text);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // A null EditText matches the check in refreshVisibility, so an empty field starts with
        // its label hidden and no animation.
        refreshVisibility(false,null);
    }

    public void addTextWatcher(TextWatcher watcher){
        if(dataEditText != null && watcher != null){
            dataEditText.addTextChangedListener(watcher);
        }
    }

    /**
     * Also updates text, so refreshVisibility restores this new hint whenever the field becomes
     * empty.
     */
    public void setHint(String hint){
        this.text = hint;
        dataEditText.setHint(hint);
        label.setText(hint);
    }

    public void setError(CharSequence error){
        if(dataEditText != null){
            dataEditText.setError(error);
        }
    }
    public void setEditable(boolean b){
        if(dataEditText != null){
            dataEditText.setEnabled(b);
            dataEditText.setClickable(b);
        }
    }

    public Editable getText(){
        if(dataEditText != null){
            return dataEditText.getText();
        }
        return null;
    }

    public void setText(CharSequence text){
        if(dataEditText != null){
            dataEditText.setText(text);
        }
    }

    /**
     * Runs only for this view's own field, or when editText is null. Empty text hides the label
     * and puts the hint back. Non-empty text shows the label and, if animate is true, restarts the
     * slide-in from the beginning.
     */
    public final void refreshVisibility(boolean animate,EditText editText){
        if((dataEditText == editText || editText == null)){
            if(dataEditText.getText() == null || dataEditText.getText().toString() == null || "".equals(dataEditText.getText().toString())){
                label.setVisibility(View.INVISIBLE);
                dataEditText.setHint(text);
            }else{
                label.setVisibility(View.VISIBLE);
                // application of the Animation object to our TextView
                if(animate) {
                    Animation a;
                    TextView v;
                    a = slideInAnimation;
                    v = label;
                    a.reset();
                    v.clearAnimation();
                    v.startAnimation(a);
                }
            }
        }
    }

    public class DateTextWatcher implements TextWatcher {

        /**
         * Holds the last formatted text this watcher wrote. Comparing against it lets the call
         * triggered by its own setText skip the rewrite.
         */
        public String previousText = "";
        /**
         * Padding for unfilled positions. The mask has exactly eight characters, one for each
         * digit of the date, so any shorter digit string pads to eight.
         */
        public String dateMask = "ggmmaaaa";
        public Calendar calendar = GregorianCalendar.getInstance();
        public EditText editText;

        public DateTextWatcher(EditText editText){
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //nothing to do
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Animates the label only when the field is cleared or its first character is typed
            // into an empty field. Other edits update visibility without animation.
            if(s == null) {
                refreshVisibility(true,editText);
            }else if(s.length()==0){
                refreshVisibility(true,editText);
            }else if(s.length()==1 && before == 0){
                refreshVisibility(true,editText);
            }else{
                refreshVisibility(false,editText);
            }

            String str = s.toString();

            if(!str.equals(previousText)) {

                // Strips every character that is not a digit, then works out the cursor position:
                // the digit count plus one for each slash it passes. For example, 3 digits put the
                // cursor at 4, after the first slash, and 5 digits at 7.
                str = str.replaceAll("[^\\d.]|\\.", "");
                String old = previousText.replaceAll("[^\\d.]|\\.", "");

                int cl = str.length();
                int sel = cl;
                for (int i = 2; i <= cl && i < 6; i += 2) {
                    sel++;
                }

                //Fix for pressing delete next to a forward slash
                if (str.equals(old)) {
                    // The digits match the previous text, as happens when a slash is deleted. The
                    // cursor steps back one so it lands before that slash.
                    sel--;
                }

                if (str.length() < 8) {
                    // Pads the digits up to eight. For example, 3 typed digits keep the last five
                    // mask characters.
                    str = str + dateMask.substring(str.length());
                } else {

                    // Only the first eight digits are read, so any extra digits are dropped.
                    int day = Integer.parseInt(str.substring(0, 2));
                    int mon = Integer.parseInt(str.substring(2, 4));
                    int year = Integer.parseInt(str.substring(4, 8));

                    if(mon < 1)
                        mon = 1;
                    else if(mon > 12)
                        mon = 12;

                    // Sets the day to 1 before the month, so the calendar's current day cannot
                    // roll the month forward. From a 31st, setting February would otherwise give
                    // March's maximum.
                    calendar.set(Calendar.DATE, 1);
                    calendar.set(Calendar.MONTH, mon - 1);

                    if(year < 1900)
                        year = 1900;
                    else if(year > 2100)
                        year = 2100;

                    calendar.set(Calendar.YEAR, year);

                    // Limits the day to the length of the chosen month and year. For example,
                    // 31022023 becomes day 28, month 2, year 2023, and 29022024 is kept.
                    if(day > calendar.getActualMaximum(Calendar.DATE))
                        day = calendar.getActualMaximum(Calendar.DATE);

                    str = String.format("%02d",day)
                            + String.format("%02d",mon)
                            + String.format("%02d",year);
                }

                if (sel < 0) sel = 0;

                // Slashes go after the second and fourth digits, which gives ten characters in
                // all.
                str = String.format("%s/%s/%s",
                        str.substring(0,2),str.substring(2,4),str.substring(4,8));

                //Setting new text
                previousText = str;

                // This setText fires onTextChanged again. Because previousText already equals the
                // new text, that nested call skips the rewrite.
                editText.setText(previousText);
                // Keeps the cursor at or before the end of the ten-character text.
                editText.setSelection((sel<previousText.length())?sel:previousText.length());

            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }

}
