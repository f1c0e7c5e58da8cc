/*
 * Shows a floating button made of an icon and a label inside a container that animates between a
 * collapsed state, icon only at the bottom right, and an expanded state, labelled and centred at
 * the bottom. The attribute constructors read the look from XML attributes into public fields and
 * then call initViews, which inflates the layout and applies those fields to the container, icon
 * and label. The one-argument constructor calls initViews directly, so the fields keep their Java
 * defaults. collapse and expand check the collapsed flag so each acts only on a state change, and
 * both animate through beginAnimation.
 */
package it.poste.app.toolsanduiaddons.customviews.postetextfab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import it.poste.app.toolsanduiaddons.R;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;

public class PosteTextFab extends FrameLayout {

    public Drawable drawable;
    public String fontName;
    public String textValue;
    public float textSize;
    public int textColor;
    public boolean allCaps;
    public int padding;
    public Drawable background;
    public LinearLayout container;
    public ImageView icon;
    public CustomTextView text;

    /**
     * Starts false, matching the expanded state the layout is inflated in.
     */
    public boolean collapsed = false;

    public PosteTextFab(Context context) {
        super(context);
        initViews(context);
    }

    public PosteTextFab(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public PosteTextFab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.PosteTextFab);
        drawable = attributes.getDrawable(R.styleable.PosteTextFab_fabDrawable);
        fontName = attributes.getString(R.styleable.PosteTextFab_fabTextFont);
        textValue = attributes.getString(R.styleable.PosteTextFab_fabText);
        // Default is 14dp converted to pixels for the display, e.g. 28px at density 2; it is later
        // applied with COMPLEX_UNIT_PX so it is not scaled twice.
        textSize = attributes.getDimension(R.styleable.PosteTextFab_fabTextSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.getResources().getDisplayMetrics()));
        textColor = attributes.getColor(R.styleable.PosteTextFab_fabTextColor, ContextCompat.getColor(context, R.color.grey_22));
        // All caps defaults to true; a fab without fabText shows only its icon.
        allCaps = attributes.getBoolean(R.styleable.PosteTextFab_fabTextAllCaps, true);
        background = attributes.getDrawable(R.styleable.PosteTextFab_fabBackground);
        // The fallback 25 is read as pixels, not dp, and is used on all four sides.
        padding = attributes.getDimensionPixelSize(R.styleable.PosteTextFab_fabPadding, 25);
        // Recycled only after every value is read, since the TypedArray must not be used
        // afterwards.
        attributes.recycle();
        initViews(context);
    }

    public final void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated views as children, so findViewById on this
        // finds them.
        inflater.inflate(R.layout.poste_text_fab, this);
        container = (LinearLayout) findViewById(R.id.textFabBntLayout);
        // A null background or drawable leaves the container or icon without one.
        container.setBackground(background);
        container.setPadding(padding, padding, padding, padding);
        icon = (ImageView) findViewById(R.id.textFabIv);
        icon.setImageDrawable(drawable);
        text = (CustomTextView) findViewById(R.id.textFabCv);
        text.loadFont(context, fontName);
        // Upper-cased once here so the label and the content description get the same text; the
        // null check keeps toUpperCase off a missing fabText.
        if (allCaps && textValue != null)
            textValue = textValue.toUpperCase();
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        text.setTextColor(textColor);
        text.setText(textValue);
        container.setContentDescription(textValue);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

    }

    // Hides the label and moves the button to the bottom right corner.
    public void collapse() {
        // The flag makes repeated calls no-ops, so a second animation is not started.
        if (!collapsed) {
            // Must come before the visibility and gravity changes: beginDelayedTransition records
            // the current state and animates the changes made before the next layout.
            beginAnimation();
            text.setVisibility(View.GONE);
            setBottomRightGravity(container);
            collapsed = true;
        }
    }

    // Shows the label again and centers the button at the bottom.
    public void expand() {
        if (collapsed) {
            beginAnimation();
            text.setVisibility(View.VISIBLE);
            setBottomCenterGravity(container);
            collapsed = false;
        }
    }

    public final void beginAnimation() {
        // AutoTransition fades views out, moves them and fades views in, so the label fades while
        // the container slides, over 300 ms after a 50 ms delay.
        Transition transition = new AutoTransition();
        transition.setDuration(300);
        transition.setInterpolator(new FastOutSlowInInterpolator());
        transition.setStartDelay(50);
        TransitionManager.beginDelayedTransition(this, transition);
    }

    private void setBottomCenterGravity(View view) {
        // The cast works only when the container's layout params are FrameLayout.LayoutParams;
        // setLayoutParams is called again so the new gravity triggers a layout.
        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(layoutParams);
    }

    private void setBottomRightGravity(View view) {
        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        view.setLayoutParams(layoutParams);
    }

    public void setContentDescriptionForAccessibility(String description) {
        // container is null until initViews has run, so earlier calls are ignored.
        if (container != null) {
            container.setContentDescription(description);
        }
    }
}
