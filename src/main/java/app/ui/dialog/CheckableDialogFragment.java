/*
 * Builds a message screen from a DialogOptions object stored under the "MULTI_EXTRA" argument.
 * onCreateView inflates the layout and hides the app bar, checkbox and secondary button. It then
 * copies the options into public fields and reveals only the parts whose resource ids are
 * positive. Clicks and checkbox toggles go to the host activity through ActionListener, and each
 * one sets actionTaken, so onDestroyView tells a DismissListener host about dismissResult only
 * when the user did nothing. onResume, which the lifecycle runs after onCreateView, reads the same
 * fields to show the toolbar, hide the keyboard and announce the toolbar title.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;

import app.support.AccessibilityUtils;
import common.util.text.log.AppLog;
import it.poste.app.toolsanduiaddons.customviews.CustomCheckBoxView;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

public class CheckableDialogFragment extends Fragment{

    /**
     * Value sent to DismissListener.onDismissed. When options are present, a 0 from them becomes
     * -1; without options it stays at the default 0.
     */
    public int dismissResult;

    public static final String className = DualButtonFragment.class.getSimpleName();

    /**
     * View references set once in onCreateView. onResume dereferences appBarLayout and toolbar, so
     * it relies on onCreateView having run first.
     */
    public AppBarLayout appBarLayout;
    public PosteToolbar toolbar;
    public RelativeLayout container;
    public ImageView imageView;
    public CustomTextView titleView;
    public CustomTextView subtitleView;
    public CustomCheckBoxView checkBox;
    public Button primaryButton;
    public Button secondaryButton;
    /**
     * Resource ids copied from DialogOptions. Throughout onCreateView, a value of 0 or below
     * leaves the matching view as the layout inflated it.
     */
    public int backgroundRes;
    public int imageRes;
    public int titleRes;
    public int subtitleRes;
    /**
     * Literal subtitle, used only when subtitleRes is not positive and the string is not blank
     * after trimming.
     */
    public String subtitleText;
    /**
     * configureButton turns the style codes into a background drawable; the action codes are what
     * onButtonClick receives.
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
     * The checkbox appears only when both of these are positive. checkBoxId is the id reported to
     * onCheckChanged, not a view id.
     */
    public int checkBoxTextRes;
    public int checkBoxId;
    public int containerBackgroundRes;

    /**
     * Read in onResume to decide whether the app bar is shown.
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
     * When true, the image resource is loaded through Glide as an animated GIF instead of as a
     * static drawable.
     */
    public boolean useGif = false;

    /**
     * Built in onCreateView and kept after being attached; they stay null when no options were
     * found or their part is not shown.
     */
    public View.OnClickListener primaryClickListener = null;
    public View.OnClickListener secondaryClickListener = null;
    public CompoundButton.OnCheckedChangeListener checkChangeListener = null;

    // Shows the button and picks its background drawable from the style code
    public final void configureButton(Button b,int res,View.OnClickListener listener,int style,int desc){

        // Visibility is forced on, so this also reveals a button that onCreateView had hidden.
        b.setVisibility(View.VISIBLE);
        b.setText(res);
        b.setOnClickListener(listener);

        // A non-positive desc leaves the content description untouched.
        if(desc > 0){
            b.setContentDescription(getResources().getString(desc));
        }

        // Codes 1, 5, 0, 4 and 6 each pick their own drawable; any other code, for example 2 or 9,
        // takes the final one.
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
        if(style == 6)
            b.setBackgroundResource(2131230837);
        else
            b.setBackgroundResource(2131230838);

    }

    /**
     * Inner layout found in onCreateView that receives containerBackgroundRes, separate from the
     * outer container that receives backgroundRes.
     */
    public LinearLayout contentLayout = null;
    /**
     * Does nothing unless isTextCentered is true. On API 17 and above it uses the text alignment
     * attribute; below that it falls back to left gravity. It is called only right after subtitle
     * text has been set.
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

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(2131492942, container, false);

        // The app bar starts hidden; onResume makes it visible when showToolbar is set.
        appBarLayout = v.findViewById(2131296689);
        appBarLayout.setVisibility(View.GONE);
        toolbar = v.findViewById(2131296688);
        this.container = v.findViewById(2131296680);
        imageView = v.findViewById(2131296685);
        titleView = v.findViewById(2131296679);
        subtitleView = v.findViewById(2131296683);
        checkBox = v.findViewById(2131296677);
        // INVISIBLE keeps the checkbox's space in the layout, while GONE on the secondary button
        // removes that button's space.
        checkBox.setVisibility(View.INVISIBLE);
        primaryButton = v.findViewById(2131296265);
        secondaryButton = v.findViewById(2131296266);
        secondaryButton.setVisibility(View.GONE);
        contentLayout = v.findViewById(2131296684);

        // Any exception during setup, such as null arguments or an argument of another type, is
        // logged, and the view is still returned with whatever was configured so far.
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
                checkBoxTextRes = params.optionText;
                checkBoxId = params.optionAction;
                isTextCentered = params.alignTextStart;
                useGif = params.animatedImage;

                dismissResult = params.dismissResult;
                containerBackgroundRes = params.contentBackground;
                // Result reported when the fragment closes without a user action
                if(dismissResult == 0)
                    dismissResult = -1;

            }

            // Set only when options were found; without them every view keeps its inflated state
            // and no listener is attached.
            if(reloadParams) {

                if (backgroundRes > 0)
                    this.container.setBackgroundResource(backgroundRes);

                if (imageRes > 0)
                    if(useGif) {
                        Glide.with(getContext())
                                .asGif()
                                .load(imageRes)
                                .into(imageView);
                    }else{
                        imageView.setImageResource(imageRes);
                    }

                if(titleRes > 0)
                    titleView.setText(titleRes);

                // A subtitle resource wins over subtitleText. A string of only spaces trims to
                // empty and is skipped, leaving the layout's own subtitle.
                if(subtitleRes > 0) {
                    subtitleView.setText(subtitleRes);
                    updateTextAlignment();
                }else
                if(subtitleText != null && !"".equals(subtitleText.trim())) {
                    subtitleView.setText(subtitleText);
                    updateTextAlignment();
                }

                // actionTaken is set before the host call, so onDestroyView will not report a
                // dismissal even if the cast or the call then fails; such failures are logged.
                primaryClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            actionTaken = true;
                            ((ActionListener) getActivity()).onButtonClick(primaryButtonAction);
                        } catch (Exception e) {
                            AppLog.log(e, AppLog.message(""));
                        }
                    }
                };

                // Runs whenever options exist, with no check on primaryButtonText, so the primary
                // button is always revealed in that case.
                configureButton(primaryButton, primaryButtonText, primaryClickListener, primaryButtonStyle, primaryButtonDescription);

                // Both values must be positive; for example, a text id with action 0 leaves the
                // button GONE.
                if (secondaryButtonText > 0 && secondaryButtonAction > 0) {

                    secondaryButton.setVisibility(View.VISIBLE);

                    // Mirrors the primary listener but reports secondaryButtonAction.
                    secondaryClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                actionTaken = true;
                                ((ActionListener) getActivity()).onButtonClick(secondaryButtonAction);
                            } catch (Exception e) {
                            }

                        }
                    };

                    configureButton(secondaryButton, secondaryButtonText, secondaryClickListener, secondaryButtonStyle, secondaryButtonDescription);

                }

                // The checkbox is revealed only when both its id and its text are positive.
                if (checkBoxId > 0 && checkBoxTextRes > 0) {

                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setText(checkBoxTextRes);

                    // Any toggle, on or off, counts as a user action and suppresses the dismiss
                    // report; the host receives checkBoxId and the new checked state.
                    checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                            actionTaken = true;
                            ((ActionListener) getActivity()).onCheckChanged(checkBoxId,value);
                        }
                    };

                    checkBox.setOnCheckedChangeListener(checkChangeListener);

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
     * Once any listener sets this, it stays true for the life of the instance; nothing resets it.
     */
    public boolean actionTaken = false;
    /**
     * Reports dismissResult only if the host implements this class's DismissListener and no action
     * was taken. For example, leaving without a click when the options gave 0 sends
     * onDismissed(-1).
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

        // Runs on every resume, so returning to this screen announces the toolbar title again.
        if(getActivity() != null && titleBarTextRes != 0)

            AccessibilityUtils.announceToAccessibility(getActivity(), getString(titleBarTextRes));

    }

    /**
     * Host contract for user input; clicks and toggles reach nothing unless the activity
     * implements it.
     */
    public interface ActionListener{

        void onButtonClick(int action);

        void onCheckChanged(int id,boolean value);
    }

    /**
     * Optional host contract, checked with instanceof in onDestroyView.
     */
    public interface DismissListener{
        void onDismissed(int result);
    }
}
