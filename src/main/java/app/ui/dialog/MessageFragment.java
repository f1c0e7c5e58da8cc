/*
 * Builds a message screen from the DialogOptions under the "MULTI_EXTRA" argument, combining an
 * animated-image option, a literal subtitle and a clickable link line. onCreateView inflates the
 * layout and hides the app bar, link and secondary button. It then copies the options into fields
 * and reveals only the parts whose ids are positive; a GIF image is loaded through Glide bound to
 * this fragment. Button and link clicks go to the host's ButtonListener and set actionTaken, which
 * stops onDestroyView from sending dismissResult to a DismissListener host. onResume then shows
 * the toolbar, hides the keyboard and announces the toolbar title.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;

import app.support.AccessibilityUtils;
import common.util.text.log.AppLog;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

public class MessageFragment extends Fragment{

    public static final String className = DualButtonFragment.class.getSimpleName();

    /**
     * Views found in onCreateView; onResume dereferences appBarLayout and toolbar, so it depends
     * on that call having run.
     */
    public AppBarLayout appBarLayout;
    public PosteToolbar toolbar;
    public RelativeLayout container;
    public ImageView imageView;
    public CustomTextView titleView;
    public CustomTextView subtitleView;
    public CustomTextView linkView;
    public Button primaryButton;
    public Button secondaryButton;
    /**
     * Resource ids from DialogOptions; 0 or below leaves the matching view as inflated.
     */
    public int backgroundRes;
    public int imageRes;
    public int titleRes;
    public int subtitleRes;
    /**
     * Used only when subtitleRes is not positive and the string is not blank after trimming.
     */
    public String subtitleText;
    /**
     * configureButton maps the style codes to drawables; the action codes are what onButtonClick
     * receives.
     */
    public int primaryButtonStyle;
    public int primaryButtonText;
    public int primaryButtonDescription;
    public int primaryButtonAction;
    public int secondaryButtonStyle;
    public int secondaryButtonText;
    public int secondaryButtonDescription;
    public int secondaryButtonAction;
    /**
     * Link text id and action code from optionText and optionAction; both must be positive for the
     * link to show.
     */
    public int linkTextRes;
    public int linkAction;

    /**
     * Toolbar settings, read only in onResume.
     */
    public boolean showToolbar = false;
    public int titleBarTextRes;
    public int titleBarColor;
    /**
     * Copied from alignTextStart; when true, updateTextAlignment aligns the subtitle to the start
     * edge.
     */
    public boolean isTextCentered;
    /**
     * When true, the image is loaded through Glide as an animated GIF.
     */
    public boolean useGif = false;

    /**
     * When options are present, a 0 from them becomes -1 before it can reach onDismissed.
     */
    public int dismissResult;
    /**
     * Background applied to contentLayout, separate from backgroundRes on the outer container.
     */
    public int containerBackgroundRes;

    /**
     * Created in onCreateView; each stays null when its part is not shown.
     */
    public View.OnClickListener primaryClickListener = null;
    public View.OnClickListener secondaryClickListener = null;
    public View.OnClickListener linkClickListener = null;

    // Shows the button and picks its background drawable from the style code
    public final void configureButton(Button b,int res,View.OnClickListener listener,int style,int desc){

        // Forces the button visible, undoing the hidden state set in onCreateView.
        b.setVisibility(View.VISIBLE);
        b.setText(res);
        b.setOnClickListener(listener);

        if(desc > 0){
            b.setContentDescription(getResources().getString(desc));
        }

        // Codes 1, 5, 0 and 4 each pick their own drawable; any other code, such as 6 or 9, takes
        // the last one.
        if(style == 1)
            b.setBackgroundResource(2131230833);
        else
        if(style == 5)
            b.setBackgroundResource(2131230834);
        else
        if(style == 0)
            b.setBackgroundResource(2131230832);
        else
        if(style == 4)
            b.setBackgroundResource(2131230835);
        else
            b.setBackgroundResource(2131230838);

    }

    public LinearLayout contentLayout = null;
    /**
     * No effect unless isTextCentered is true. On API 17 and above it sets start text alignment,
     * otherwise left gravity. It is called only right after subtitle text is set.
     */
    public final void updateTextAlignment(){
        if(isTextCentered){

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                subtitleView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            else
                subtitleView.setGravity(Gravity.LEFT);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false; the fragment manager attaches the returned view.
        View v = inflater.inflate(2131492960, container, false);

        appBarLayout = v.findViewById(2131296689);
        appBarLayout.setVisibility(View.GONE);
        toolbar = v.findViewById(2131296688);
        this.container = v.findViewById(2131296680);
        imageView = v.findViewById(2131296685);
        titleView = v.findViewById(2131296679);
        subtitleView = v.findViewById(2131296683);
        linkView = v.findViewById(2131296678);
        // INVISIBLE keeps the link's space, while GONE on the secondary button removes that
        // button's space.
        linkView.setVisibility(View.INVISIBLE);
        primaryButton = v.findViewById(2131296265);
        secondaryButton = v.findViewById(2131296266);
        contentLayout = v.findViewById(2131296684);
        secondaryButton.setVisibility(View.GONE);

        // Setup exceptions, such as missing arguments, are logged, and the partly configured view
        // is still returned.
        try{

            boolean reloadParams = false;

            DialogOptions params = (DialogOptions) getArguments().get("MULTI_EXTRA");
            if(params != null) {

                reloadParams = true;

                backgroundRes = params.background;
                showToolbar = params.showToolbar;
                titleBarTextRes = params.toolbarTitle;
                titleBarColor = params.toolbarColor;
                imageRes = params.image;
                titleRes = params.title;
                subtitleRes = params.subtitle;
                subtitleText = params.subtitleText;
                primaryButtonStyle = params.primaryButtonStyle;
                primaryButtonText = params.primaryButtonText;
                primaryButtonDescription = params.primaryButtonDescription;
                primaryButtonAction = params.primaryButtonAction;
                secondaryButtonStyle = params.secondaryButtonStyle;
                secondaryButtonText = params.secondaryButtonText;
                secondaryButtonDescription = params.secondaryButtonDescription;
                secondaryButtonAction = params.secondaryButtonAction;
                linkTextRes = params.optionText;
                linkAction = params.optionAction;
                isTextCentered = params.alignTextStart;
                useGif = params.animatedImage;

                dismissResult = params.dismissResult;
                containerBackgroundRes = params.contentBackground;

                // Result reported when the fragment closes without a user action
                if(dismissResult == 0)
                    dismissResult = -1;

            }

            // False without options; then nothing below runs and no listeners are attached.
            if(reloadParams) {

                if (backgroundRes > 0)
                    this.container.setBackgroundResource(backgroundRes);

                if (imageRes > 0)
                    if(useGif) {
                        // Glide.with(this) ties the load to this fragment's lifecycle, so the
                        // request is paused and cleared along with the fragment.
                        Glide.with(this)
                                .asGif()
                                .load(imageRes)
                                .into(imageView);
                    }else{
                        imageView.setImageResource(imageRes);
                    }

                if(titleRes > 0)
                    titleView.setText(titleRes);

                // A subtitle resource wins over subtitleText; a string of only spaces trims to
                // empty and is skipped.
                if(subtitleRes > 0) {
                    subtitleView.setText(subtitleRes);
                    updateTextAlignment();
                }else
                if(subtitleText != null && !"".equals(subtitleText.trim())) {
                    subtitleView.setText(subtitleText);
                    updateTextAlignment();
                }

                // actionTaken is set before the host call, so the dismiss report is suppressed
                // even if the cast or the call fails; failures are logged.
                primaryClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            actionTaken = true;
                            ((ButtonListener) getActivity()).onButtonClick(primaryButtonAction);
                        } catch (Exception e) {
                            AppLog.log(e, AppLog.message(""));
                        }
                    }
                };

                configureButton(primaryButton, primaryButtonText, primaryClickListener, primaryButtonStyle, primaryButtonDescription);

                // Both must be positive; for example, a text id with action 0 keeps the button
                // GONE.
                if (secondaryButtonText > 0 && secondaryButtonAction > 0) {

                    secondaryButton.setVisibility(View.VISIBLE);

                    secondaryClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                actionTaken = true;
                                ((ButtonListener) getActivity()).onButtonClick(secondaryButtonAction);
                            } catch (Exception e) {
                            }

                        }
                    };

                    configureButton(secondaryButton, secondaryButtonText, secondaryClickListener, secondaryButtonStyle, secondaryButtonDescription);

                }

                // The link is revealed only when both its action and its text are positive.
                if (linkAction > 0 && linkTextRes > 0) {

                    linkView.setVisibility(View.VISIBLE);
                    linkView.setText(linkTextRes);

                    // A link click counts as a user action and shares onButtonClick with the
                    // buttons, so the host tells them apart only by action code.
                    linkClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionTaken = true;
                            ((ButtonListener) getActivity()).onButtonClick(linkAction);
                        }
                    };

                    linkView.setOnClickListener(linkClickListener);

                }

                if(containerBackgroundRes > 0){
                    contentLayout.setBackgroundResource(containerBackgroundRes);
                }

            }

        }catch (Exception e){
            AppLog.log(e, AppLog.message(""));
        }

        return v;

    }

    /**
     * Once any listener sets this, it stays true for the life of the instance.
     */
    public boolean actionTaken = false;
    /**
     * Reports dismissResult only if the host implements this class's DismissListener and no click
     * happened; for example, it sends onDismissed(-1) when the options gave 0.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(getActivity() instanceof DismissListener && !actionTaken) {
            ((DismissListener) getActivity()).onDismissed(dismissResult);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // When shown, a positive titleBarColor is applied, otherwise a fixed value; the title is
        // set only for a positive resource.
        if(showToolbar) {

            appBarLayout.setVisibility(View.VISIBLE);

            if(titleBarColor > 0)
                toolbar.setBackgroundColor(titleBarColor);
            else
                toolbar.setBackgroundColor(2131099734);

            if(titleBarTextRes > 0)
                toolbar.setTitleText(titleBarTextRes);

        }else{
            toolbar.setBackgroundColor(backgroundRes);
        }

        // Hides any open soft keyboard using the title view's window token.
        if(titleView!=null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
        }

        // Runs on every resume, so the toolbar title is announced again when the screen returns.
        if(getActivity() != null && titleBarTextRes != 0)

            AccessibilityUtils.announceToAccessibility(getActivity(), getString(titleBarTextRes));

    }

    /**
     * Host contract for the buttons and the link; clicks reach nothing unless the activity
     * implements it.
     */
    public interface ButtonListener{
        void onButtonClick(int action);
    }

    /**
     * Optional host contract, checked with instanceof in onDestroyView.
     */
    public interface DismissListener{
        void onDismissed(int result);
    }
}
