/*
 * Image button that drops clicks coming within 500 ms of the previous one. setOnClickListener
 * stores the caller's listener and registers an inner DebounceClickListener in its place, and that
 * wrapper forwards only the clicks it lets through.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

public class CustomImageButton extends ImageButton {

    public OnClickListener onClickListener;

    public CustomImageButton(Context context)
    {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {

        // Any listener that is not a DebounceClickListener, null included, is stored, and a new
        // wrapper is installed with an empty click history.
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
            // Dropped clicks still update the stored time. So tapping every 400 ms fires only the
            // first tap, because each gap stays at or below 500.
            Long prevClickTime = lastClickTimes.get(v);
            long currentClickTime = SystemClock.uptimeMillis();
            lastClickTimes.put(v, currentClickTime);
            if (prevClickTime == null
                    || (currentClickTime - prevClickTime) > intervalMillis)
            {
                if(CustomImageButton.this.onClickListener != null){

                    CustomImageButton.this.onClickListener.onClick(v);

                }

            }
        }
    }
}
