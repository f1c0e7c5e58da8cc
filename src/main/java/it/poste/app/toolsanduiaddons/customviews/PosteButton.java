/*
 * Button that reads its font, size and size unit from the PosteButton attributes and drops clicks
 * that come too soon after the previous one. loadAttributes must set fontScalable and fontSize
 * before it calls loadFont, which applies both. Every constructor then sets the enabled look.
 * setOnClickListener keeps the caller's listener and registers an inner DebounceClickListener,
 * which forwards only clicks more than 500 ms apart.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import app.ui.util.TypefaceCache;

import it.poste.app.toolsanduiaddons.R;

import java.util.Map;
import java.util.WeakHashMap;

public class PosteButton extends AppCompatButton {

    /**
     * Fallback size used when posteButtonFontSize is missing or is not a dimension.
     */
    public float defaultFontSize = 14;
    public View.OnClickListener onClickListener;
    public boolean fontScalable = false;
    /**
     * Java runs field initializers in order, so defaultFontSize must be declared above this line.
     * Otherwise this would read 0.
     */
    public float fontSize=defaultFontSize;

    public PosteButton(Context context) {
        super(context);
        setCustomEnabled(true);
    }

    public PosteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        setCustomEnabled(true);
    }

    public PosteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
        setCustomEnabled(true);
    }

    /**
     * Returns false when TypefaceCache throws, leaving the size and typeface as they were. On
     * success it applies fontSize in sp when fontScalable is true, or in dip when false, then
     * applies the typeface.
     */
    public boolean loadFont(Context context, String font) {

        Typeface typeface;
        try {
            typeface = TypefaceCache.loadTypeface(font, context);
        } catch (Exception e) {
            return false;
        }

        setTextSize(fontScalable?TypedValue.COMPLEX_UNIT_SP:TypedValue.COMPLEX_UNIT_DIP,fontSize);
        setTypeface(typeface);

        return true;

    }

    public final void loadAttributes(Context context, AttributeSet attrs) {

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PosteButton);
        String font = ta.getString(R.styleable.PosteButton_posteButtonFont);
        fontScalable = ta.getBoolean(R.styleable.PosteButton_posteButtonFontScalable,false);
        // The attribute's number is read without converting it to pixels; when the attribute is
        // absent, the default of 14 is used. Both values are read before loadFont, which
        // uses them.
        TypedValue sizeValue = new TypedValue();
        // Only the number is kept and the original unit is dropped. A value of 18sp with
        // fontScalable false is applied as 18 dip, and 20px becomes 20 dip or sp. A value that is
        // not a dimension type gives 14.
        fontSize = ta.getValue(R.styleable.PosteButton_posteButtonFontSize, sizeValue) && sizeValue.type == TypedValue.TYPE_DIMENSION
                ? TypedValue.complexToFloat(sizeValue.data) : defaultFontSize;
        loadFont(context,font);

        ta.recycle();

    }

    /**
     * Enabled state and text color change together. The constructors call this with true, so black
     * replaces any text color set in XML.
     */
    public void setCustomEnabled(boolean enabled){

        if(enabled){

            setEnabled(true);
            this.setTextColor(ContextCompat.getColor(getContext(), android.R.color.black));

        }else{

            setEnabled(false);
            this.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_disabled));

        }

    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {

        // A DebounceClickListener is installed directly. Anything else, null included, is stored
        // in onClickListener, and a new wrapper with an empty history takes its place.
        if(l instanceof DebounceClickListener)
            super.setOnClickListener(l);
        else {

            this.onClickListener = l;
            super.setOnClickListener(new DebounceClickListener());
        }
    }

    public class DebounceClickListener implements View.OnClickListener
    {
        /**
         * how fast can we click on the is view
         */
        public final long                intervalMillis = 500;
        /**
         * maps from view to time in millis
         * when it was clicked the last time
         */
        public Map<View, Long> lastClickTimes = new WeakHashMap<>();

        @Override
        public void onClick(View v)
        {
            // The time is stored before the check, so dropped clicks reset the window. Clicks at
            // 0, 400 and 800 ms fire only the first; a click at 1301 would fire.
            Long prevClickTime = lastClickTimes.get(v);
            long currentClickTime = SystemClock.uptimeMillis();
            lastClickTimes.put(v, currentClickTime);
            if (prevClickTime == null
                    || (currentClickTime - prevClickTime) > intervalMillis)
            {
                if(PosteButton.this.onClickListener != null){

                    PosteButton.this.onClickListener.onClick(v);

                }

            }
        }
    }
}
