/*
 * Builds a toolbar from an inflated layout with a left slot (text or icon button), a plain or
 * split title, a right slot (text or icon button) and a divider. Construction inflates that layout
 * into the toolbar, caches its child views in public fields and starts with both side slots
 * hidden. Each setter that shows a view first calls hideLeftItems, hideRightItems or
 * hideTitleItems and then shows the one view it configures, so a slot shows one item at a time.
 * The background setter also drives the divider, the title colour and the status bar colour of the
 * hosting activity.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.ui.util.StatusBarUtils;

import it.poste.app.toolsanduiaddons.R;

public class PosteToolbar extends Toolbar {

    public CustomTextView leftText;
    public CustomTextView rightText;
    public CustomTextView titleText;
    public CustomTextView titleSplitLeft;
    public CustomTextView titleSplitRight;
    public CustomImageButton leftButton;
    public CustomImageButton rightButton;
    public View divider;

    /**
     * Kept for setTitle's font loading; the one-argument constructor reaches it through the
     * two-argument one.
     */
    public Context context;

    public PosteToolbar(Context context) {
        // Delegating keeps a single path that stores the context and inflates the views.
        this(context, null);
    }

    public PosteToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public PosteToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    // Unwraps the context chain until the hosting activity is found.
    private Activity getActivity() {
        // Stops at the first context that is not a ContextWrapper and returns null if no Activity
        // was met on the way.
        for (Context context = getContext(); context != null && context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext())
            if (context instanceof Activity) return (Activity) context;
        return null;
    }

    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true the layout's views become children of this toolbar and the
        // toolbar itself is returned, so the lookups below search its children.
        View rootView = inflater.inflate(R.layout.poste_toolbar, this, true);

        RelativeLayout toolbar = (RelativeLayout) rootView.findViewById(R.id.container_toolbar);

        leftText = (CustomTextView) rootView.findViewById(R.id.tv_left);

        rightText = (CustomTextView) rootView.findViewById(R.id.tv_right);

        divider = rootView.findViewById(R.id.divider_toolbar);

        titleSplitLeft = (CustomTextView) rootView.findViewById(R.id.tv_title_split_left);

        titleSplitRight = (CustomTextView) rootView.findViewById(R.id.tv_title_split_right);

        titleText = (CustomTextView) rootView.findViewById(R.id.tv_title);

        leftButton = (CustomImageButton) rootView.findViewById(R.id.ib_left);

        rightButton = (CustomImageButton) rootView.findViewById(R.id.ib_right);

        // Toolbar reserves room for a navigation icon, padding and content insets; clearing all
        // three lets the inflated layout use the full width.
        setNavigationIcon(null);
        setPadding(0, 0, 0, 0);
        setContentInsetsAbsolute(0, 0);

        // Both side slots start hidden until a setter shows one of their views.
        hideLeftItems();
        hideRightItems();
    }

    public void hideLeftItems() {

        // The left half of a split title counts as part of the left slot, so showing any left item
        // also hides it.
        titleSplitLeft.setVisibility(GONE);
        leftText.setVisibility(GONE);
        leftButton.setVisibility(GONE);
    }

    public void hideRightItems() {

        titleSplitRight.setVisibility(GONE);
        rightText.setVisibility(GONE);
        rightButton.setVisibility(GONE);
    }

    /**
     * Also hides both split halves, so setting a plain title replaces a split one.
     */
    public final void hideTitleItems() {

        titleSplitLeft.setVisibility(GONE);
        titleSplitRight.setVisibility(GONE);
        titleText.setVisibility(GONE);
    }

    public void setToolbarVisible(boolean isVisible) {
        if (isVisible)
            setVisibility(VISIBLE);
        else setVisibility(GONE);
    }

    // Takes a color resource id; the divider is only shown on a white background, and the title
    // takes the text colour that reads on it.
    @Override
    public void setBackgroundColor(int resource) {
        // Unlike View.setBackgroundColor, the argument is used as a resource id, e.g.
        // android.R.color.white, not as an ARGB value.
        setBackgroundResource(resource);
        // The test compares ids, so a different resource holding the same white still hides the
        // divider.
        if (resource != android.R.color.white) {
            divider.setVisibility(GONE);
        } else {
            divider.setVisibility(VISIBLE);
        }
        titleText.setTextColor(StatusBarUtils.textColorOn(getContext(), resource));
        // The status bar takes the same resource, applied through the activity found by
        // getActivity.
        StatusBarUtils.setStatusBarColor((FragmentActivity) getActivity(), resource);
    }

    public void setTitleContentDescription(String title) {
        if (titleText != null) {
            titleText.setContentDescription(title);
        }
    }

    public void setTitleText(int resource) {
        hideTitleItems();
        titleText.setVisibility(VISIBLE);
        titleText.setText(resource);
    }

    public void setTitleText(CharSequence title) {
        hideTitleItems();
        titleText.setVisibility(VISIBLE);
        titleText.setText(title);
    }

    /**
     * Here color goes straight to setTextColor, so it is a colour value, not a resource id; the
     * font is loaded with the context stored by the constructor.
     */
    public void setTitle(String title, int color, String font) {
        hideTitleItems();
        titleText.setVisibility(VISIBLE);
        titleText.setText(title);
        titleText.setTextColor(color);
        titleText.loadFont(context, font);
    }

    public void setRightText(int resource, OnClickListener listener) {
        hideRightItems();
        rightText.setVisibility(VISIBLE);
        rightText.setText(resource);
        rightText.setOnClickListener(listener);
    }

    public void setRightTextWithColor(int resource, OnClickListener listener, int color) {
        // setRightText hides the slot, shows the text and attaches the listener; this method only
        // adds the colour on top.
        setRightText(resource, listener);
        rightText.setTextColor(color);
    }

    public void setLeftIcon(int resource, OnClickListener listener) {
        hideLeftItems();
        leftButton.setVisibility(VISIBLE);
        leftButton.setImageResource(resource);
        leftButton.setOnClickListener(listener);
    }

    public void setLeftIconWithDescription(int resource, OnClickListener listener, int description) {
        hideLeftItems();
        leftButton.setVisibility(VISIBLE);
        leftButton.setImageResource(resource);
        leftButton.setOnClickListener(listener);
        // description is a string resource id, resolved to text here.
        leftButton.setContentDescription(getResources().getString(description));
    }

    /** Shows (true) a back arrow on the left that acts as the system back key, or hides the left slot (false). */
    public void showBackButton(boolean visible) {
        if (!visible) {
            hideLeftItems();
            return;
        }
        // Goes through the description setter so the arrow is announced with the back label; the
        // listener looks up the activity at click time and does nothing when none is found.
        setLeftIconWithDescription(R.drawable.ic_arrow_back, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) activity.onBackPressed();
            }
        }, R.string.btn_label_back);
    }

    /**
     * Same steps as the left icon: clear the slot, then show the button with its image, listener
     * and a description resolved from a string resource id.
     */
    public void setRightIcon(int resource, OnClickListener listener, int description) {
        hideRightItems();
        rightButton.setVisibility(VISIBLE);
        rightButton.setImageResource(resource);
        rightButton.setOnClickListener(listener);
        rightButton.setContentDescription(getResources().getString(description));
    }

}
