/*
 * Draws a numeric password field as a row of slots, each with an underline and, once filled, a dot
 * whose size comes from charSizes. init reads the slot count from any length filter already set.
 * onTextChanged updates charSizes and starts a 0-to-1 animation for the newest character, handing
 * PinCharAnimationListener the slot index. onDraw turns charSizes into dot radii. The real text
 * stays in the EditText but is painted transparent, so only the dots show it.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

import app.widget.listeners.PinCharAnimationListener;

/**
 * Code entry field drawn as one slot a character (6 by default, or the layout's maxLength): a line under each slot and a dot
 * for each typed character, which grows in (PinCharAnimationListener) when it is typed. The text
 * itself is the plain EditText text, so watchers, filters and getText work as usual.
 */
public class PinEntryEditText extends AppCompatEditText {

    public static final int DEFAULT_LENGTH = 6;

    public int maxLength = DEFAULT_LENGTH;
    /**
     * Scale of each slot's dot, from 0 when empty to 1 when full. Its length is the slot count
     * that onDraw uses, and init reallocates it whenever a length filter changes maxLength.
     */
    public float[] charSizes = new float[DEFAULT_LENGTH];
    public final Paint charPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float density;

    public PinEntryEditText(Context context) {
        super(context);
        init();
    }

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinEntryEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
        density = getResources().getDisplayMetrics().density;
        // the layout's android:maxLength (8 for the LOA4 code) gives the number of slots
        for (InputFilter filter : getFilters()) {
            // If several length filters are set, the last one found wins; with none, the default
            // of 6 slots stays.
            if (filter instanceof InputFilter.LengthFilter) {
                maxLength = ((InputFilter.LengthFilter) filter).getMax();
                charSizes = new float[maxLength];
            }
        }
        // Replaces the whole filter array with a single length filter, so the text can never
        // outgrow charSizes; any other filter set in the layout is dropped.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setCursorVisible(false);
        setGravity(Gravity.CENTER);
        setBackground(null);
        // The typed digits are painted transparent; only the dots drawn in onDraw show them.
        setTextColor(Color.TRANSPARENT);
        setMinHeight((int) (48 * density));
        charPaint.setColor(Color.BLACK);
        charPaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2 * density);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // charSizes is assigned only after the superclass constructor returns, so a call made
        // during that constructor sees null.
        if (charSizes == null) {
            return;
        }
        int length = text == null ? 0 : text.length();
        // Clears the sizes of slots beyond the new text; for example, deleting from 4 characters
        // to 2 sets slots 2 to 5 to 0.
        for (int i = length; i < charSizes.length; i++) {
            charSizes[i] = 0;
        }
        // The character just typed grows in; the ones before it are shown at full size.
        if (lengthAfter > lengthBefore && length > 0 && length <= charSizes.length) {
            for (int i = 0; i < length - 1; i++) {
                charSizes[i] = 1f;
            }
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(200);
            animator.addUpdateListener(new PinCharAnimationListener(this, length - 1));
            animator.start();
        } else {
            for (int i = 0; i < Math.min(length, charSizes.length); i++) {
                charSizes[i] = 1f;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int slots = charSizes.length;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float slotWidth = width / slots;
        float gap = slotWidth * 0.2f;
        // The bottom sits one stroke width above the bottom padding, so the underline is not
        // clipped.
        float bottom = getHeight() - getPaddingBottom() - linePaint.getStrokeWidth();
        float centerY = (getPaddingTop() + bottom) / 2f;
        // The padded width is split into equal slots, each inset by a 20% gap. For example, 300 px
        // with 6 slots gives 50 px slots, a 10 px gap and 40 px lines. The full dot radius is a
        // quarter of the smaller of the line length and the height above the line.
        float radius = Math.min(slotWidth - gap, bottom - getPaddingTop()) / 4f;
        int length = getText() == null ? 0 : getText().length();
        for (int i = 0; i < slots; i++) {
            float left = getPaddingLeft() + i * slotWidth + gap / 2f;
            float right = left + slotWidth - gap;
            canvas.drawLine(left, bottom, right, bottom, linePaint);
            if (i < length) {
                // The animation shows here: at charSizes[i] = 0.5 the dot has half its full
                // radius.
                canvas.drawCircle((left + right) / 2f, centerY, radius * charSizes[i], charPaint);
            }
        }
    }
}
