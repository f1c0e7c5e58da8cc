/*
 * Displays a one-time code in large, letter-spaced text from the poste_totp_text_view layout, with
 * an optional caption text. The constructors read font, size, caption and toast text from XML
 * attributes before initViews inflates the layout and applies them. When a caption is set, tapping
 * the container copies the displayed code to the clipboard and may show a toast. setText changes
 * the code that later taps copy.
 */
package it.poste.app.toolsanduiaddons.customviews;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import it.poste.app.toolsanduiaddons.R;

public class PosteTOTPTextView extends LinearLayout {

    public String customFont;
    public float textSize;
    public String copyLabel;
    public String copyToastMessage;

    public RelativeLayout container;
    public CustomTextView valueTextView;
    public CustomTextView copyLabelTextView;

    /**
     * Reads no attributes, so textSize is 0, the caption is null and no copy listener is
     * installed.
     */
    public PosteTOTPTextView(Context context) {
        super(context);
        initViews(context);
    }

    public PosteTOTPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PosteTOTPTextView);

        customFont = typedArray.getString(R.styleable.PosteTOTPTextView_totpCustomFont);
        // getDimension returns pixels, and dividing by scaledDensity turns them back into sp, with
        // a default of 34sp. For example, with scaledDensity 2 an attribute of 40sp arrives as 80,
        // becomes 40, and is then capped to 34 by initViews.
        textSize = typedArray.getDimension(R.styleable.PosteTOTPTextView_totpTextSize, 34.f * context.getResources().getDisplayMetrics().scaledDensity) / context.getResources().getDisplayMetrics().scaledDensity;
        copyLabel = typedArray.getString(R.styleable.PosteTOTPTextView_totpCopyLabel);
        copyToastMessage = typedArray.getString(R.styleable.PosteTOTPTextView_totpCopyToastMsg);
        typedArray.recycle();

        initViews(context);
    }

    public PosteTOTPTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PosteTOTPTextView);

        customFont = typedArray.getString(R.styleable.PosteTOTPTextView_totpCustomFont);
        textSize = typedArray.getDimension(R.styleable.PosteTOTPTextView_totpTextSize, 34.f * context.getResources().getDisplayMetrics().scaledDensity) / context.getResources().getDisplayMetrics().scaledDensity;
        copyLabel = typedArray.getString(R.styleable.PosteTOTPTextView_totpCopyLabel);
        copyToastMessage = typedArray.getString(R.styleable.PosteTOTPTextView_totpCopyToastMsg);
        typedArray.recycle();

        initViews(context);
    }

    /**
     * Depends on the fields set by the constructor and must run before any setter, since it
     * assigns the child-view fields those setters use.
     */
    public final void initViews(Context context) {

        final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(R.layout.poste_totp_text_view, this);

        container = findViewById(R.id.totpContainer);

        valueTextView = findViewById(R.id.totpValueTV);
        valueTextView.loadFont(context, customFont);

        // Cap the value text size at 34
        if(textSize > 34f)
            valueTextView.setTextSize(34f);
        else
            valueTextView.setTextSize(textSize);

        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            valueTextView.setLetterSpacing(0.1225f);

        copyLabelTextView = findViewById(R.id.totpCopyLabelTV);
        copyLabelTextView.setTextSize(16.f);
        copyLabelTextView.setText(copyLabel);
        copyLabelTextView.loadFont(context, customFont);

        // Copy-to-clipboard is only enabled when a copy label is set
        if(copyLabel == null || "".equals(copyLabel))
            return;

        // The listener reads valueTextView at tap time, so it copies whatever setText last stored,
        // not the value present at setup.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns before touching the clipboard or toast when no context is available.
                if(getContext() == null)
                    return;

                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

                // The first argument is the clip's descriptive label; the copied content is the
                // plain text of the value view.
                ClipData clip = ClipData.newPlainText("PIN Temporaneo", valueTextView.getText());

                clipboard.setPrimaryClip(clip);

                // The toast is skipped when the message attribute is absent or empty, but the copy
                // still happens.
                if(copyToastMessage != null && !"".equals(copyToastMessage)) {
                    Toast.makeText(getContext(), copyToastMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Returns null only when the value view field is unset; the setters below share that guard.
     */
    public CharSequence getText() {

        return valueTextView == null ? null : valueTextView.getText();
    }

    public void setText(CharSequence text) {

        if(valueTextView != null)
            valueTextView.setText(text);
    }

    /**
     * Hiding uses INVISIBLE, so the caption keeps its space, and the tap-to-copy listener stays
     * active either way.
     */
    public void setTotpCopyLabelCTVVisibility(boolean visible) {
        if(copyLabelTextView != null) {
            if(visible)
                copyLabelTextView.setVisibility(VISIBLE);
            else
                copyLabelTextView.setVisibility(INVISIBLE);
        }
    }

    public void setTOTPCopyLabelColor(int color){
        if(copyLabelTextView != null)
            copyLabelTextView.setTextColor(color);
    }

    public void setTOTPTextColor(int color){
        if(valueTextView != null)
            valueTextView.setTextColor(color);
    }

    /**
     * Takes a String, so it overloads View.setContentDescription(CharSequence) rather than
     * overriding it. Calls with a String argument label the tap container, while calls typed as
     * CharSequence still label this view itself.
     */
    public void setContentDescription(String contentDescription) {
        if(container != null)
            container.setContentDescription(contentDescription);
    }
}
