/*
 * Shows a read-only labelled value from the poste_text_view layout: a label, a value text and a
 * separator with configurable top and bottom margins. The constructors convert the XML dimensions
 * to pixels. initViews then inflates the layout, positions and shows or hides the separator, and
 * sizes the value text in pixels. getText, setText and setError act only on the value text.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.poste.app.toolsanduiaddons.R;

public class PosteTextView extends LinearLayout {

    public float separatorTopMargin;
    public float separatorBottomMargin;
    public float contentTextSize;

    public String hint;
    public boolean hasSeparator;
    public String commFont;

    public CustomTextView labelTextView;
    public CustomTextView dataTextView;
    public View separator;

    /**
     * Reads no attributes, so margins and value text size are 0, the label text is null, and the
     * separator is hidden because hasSeparator defaults to false.
     */
    public PosteTextView(Context context) {
        super(context);
        initViews(context);
    }

    public PosteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PosteTextView);

        commFont = typedArray.getString(R.styleable.PosteTextView_commFont);
        hint = typedArray.getString(R.styleable.PosteTextView_hint);
        // When the hasSeparator attribute is missing, the separator is shown.
        hasSeparator = typedArray.getBoolean(R.styleable.PosteTextView_hasSeparator, true);
        // Falls back to 22sp when the attribute is absent. The value is in pixels and later goes
        // to setTextSize with the pixel unit.
        float density = context.getResources().getDisplayMetrics().density;
        float defaultTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22.f, context.getResources().getDisplayMetrics());
        contentTextSize = typedArray.getDimension(R.styleable.PosteTextView_contentTextSize, defaultTextSize);
        contentTextSize = typedArray.getDimension(R.styleable.PosteTextView_contentTextSize, defaultTextSize);
        // The defaults are 8dp above and 16dp below, converted to pixels with density; for
        // example, density 2 gives 16 and 32 pixels.
        separatorTopMargin = typedArray.getDimension(R.styleable.PosteTextView_separatorTopMargin, 8.f * density);
        separatorBottomMargin = typedArray.getDimension(R.styleable.PosteTextView_separatorBottomMargin, 16.f * density);
        typedArray.recycle();

        initViews(context);
    }

    public PosteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PosteTextView);

        commFont = typedArray.getString(R.styleable.PosteTextView_commFont);
        hint = typedArray.getString(R.styleable.PosteTextView_hint);
        hasSeparator = typedArray.getBoolean(R.styleable.PosteTextView_hasSeparator, true);
        float density = context.getResources().getDisplayMetrics().density;
        contentTextSize = typedArray.getDimension(R.styleable.PosteTextView_contentTextSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22.f, context.getResources().getDisplayMetrics()));
        separatorTopMargin = typedArray.getDimension(R.styleable.PosteTextView_separatorTopMargin, 8.f * density);
        separatorBottomMargin = typedArray.getDimension(R.styleable.PosteTextView_separatorBottomMargin, 16.f * density);
        typedArray.recycle();

        initViews(context);
    }

    public final void initViews(Context context) {

        final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.poste_text_view, this);

        separator = findViewById(R.id.separator);

        float scale = context.getResources().getDisplayMetrics().density;

        // The cast requires the separator's parent in the layout to be a LinearLayout; any other
        // parent type would throw ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) separator.getLayoutParams();

        // Margins are already in pixels and are rounded to the nearest pixel
        params.setMargins(0, (int) (separatorTopMargin + 0.5f), 0, (int) (separatorBottomMargin + 0.5f));

        // Reassigning the params applies the new margins. For example, a top margin of 10.5 pixels
        // becomes (int) 11.0 = 11, and 10.4 becomes 10.
        separator.setLayoutParams(params);

        // INVISIBLE keeps the separator's margins and height in the layout, unlike GONE.
        if(hasSeparator) {
            separator.setVisibility(View.VISIBLE);
        } else {
            separator.setVisibility(View.INVISIBLE);
        }

        labelTextView = findViewById(R.id.cvLabelTV);
        labelTextView.loadFont(context, commFont);
        labelTextView.setText(hint);

        dataTextView = findViewById(R.id.cvDataTV);
        dataTextView.loadFont(context, commFont);
        // The pixel unit matches contentTextSize, which the constructor already converted to
        // pixels; for example, the 22sp default at scale 3 arrives as 66.
        dataTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentTextSize);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    public CharSequence getText() {

        return dataTextView == null ? null : dataTextView.getText();
    }

    public void setText(CharSequence text) {

        if(dataTextView != null)
            dataTextView.setText(text);
    }

    /**
     * Puts the error on the value text rather than the label, and does nothing when the value view
     * field is unset.
     */
    public void setError(CharSequence error) {

        if(dataTextView != null)
            dataTextView.setError(error);
    }
}
