/*
 * Button that applies a font from the customFont attribute and drops clicks that come too soon
 * after the previous one. The attribute constructors read customFontScalable before loading the
 * font, because loadFont uses it to pick the size unit. Every constructor then applies the enabled
 * look. setOnClickListener keeps the caller's listener in onClickListener and registers an inner
 * DebounceClickListener in its place, which forwards only clicks more than 500 ms apart.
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

public class CustomButton extends AppCompatButton {

    public View.OnClickListener onClickListener;
    /**
     * Picks the unit for the fixed size of 14. When true the size is in sp, so the system font
     * scale applies; otherwise it is in dip.
     */
    public boolean fontScalable = false;

    public CustomButton(Context context) {
        super(context);
        setCustomEnabled(true);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        setCustomEnabled(true);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
        setCustomEnabled(true);
    }

    /**
     * If TypefaceCache throws, this returns false and leaves the size and typeface as they were.
     * Otherwise it sets size 14 in the unit chosen by fontScalable, then the typeface.
     */
    public boolean loadFont(Context context, String font) {

        Typeface typeface;
        try {
            typeface = TypefaceCache.loadTypeface(font, context);
        } catch (Exception e) {
            return false;
        }

        setTextSize(fontScalable?TypedValue.COMPLEX_UNIT_SP:TypedValue.COMPLEX_UNIT_DIP,14);
        setTypeface(typeface);

        return true;

    }

    public final void loadAttributes(Context context, AttributeSet attrs) {

        // When customFont is absent, getString gives null, and that null goes to loadFont
        // unchanged.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        String font = ta.getString(R.styleable.CustomTextView_customFont);
        fontScalable = ta.getBoolean(R.styleable.CustomTextView_customFontScalable,false);
        loadFont(context,font);

        ta.recycle();

    }

    /**
     * The constructors call this with true, so black replaces any text color set in XML.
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

        // A DebounceClickListener is registered as is, so a wrapper is never wrapped again. Any
        // other listener, null included, is stored and a new wrapper is installed, which starts
        // with no click history.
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
            // Every click stores its time, even one that is dropped. For clicks at 1000, 1300 and
            // 1900 ms, the first fires, the second (300 ms later) is dropped, and the third (600
            // ms after 1300) fires.
            Long prevClickTime = lastClickTimes.get(v);
            long currentClickTime = SystemClock.uptimeMillis();
            lastClickTimes.put(v, currentClickTime);
            if (prevClickTime == null
                    || (currentClickTime - prevClickTime) > intervalMillis)
            {
                if(CustomButton.this.onClickListener != null){

                    CustomButton.this.onClickListener.onClick(v);

                }

            }
        }
    }
}
