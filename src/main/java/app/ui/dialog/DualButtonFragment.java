/*
 * Builds a two-button message screen from the DialogOptions under the "MULTI_EXTRA" argument, with
 * an optional clickable link line. onCreateView inflates the layout and hides the app bar, link
 * and secondary button. It then copies the options into fields and reveals the parts whose ids are
 * positive; when a background is given, it recolors the title and subtitle to suit it. Button and
 * link clicks go to the host's ButtonListener and set actionTaken, so onDestroyView reports
 * dismissResult to a DismissListener host only when none happened. onResume then handles the
 * toolbar, the keyboard and the accessibility title announcement.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

import app.support.AccessibilityUtils;
import app.ui.util.StatusBarUtils;
import common.util.text.log.AppLog;
import it.poste.app.toolsanduiaddons.customviews.CustomTextView;
import it.poste.app.toolsanduiaddons.customviews.PosteToolbar;

public class DualButtonFragment extends Fragment{


    /**
     * Link text id and the action code the link reports, taken from optionText and optionAction;
     * both must be positive for the link to show.
     */
    public int linkTextRes;
    public int linkAction;
    /**
     * Sent to DismissListener.onDismissed; when options are present, a 0 from them is replaced by
     * -1.
     */
    public int dismissResult;

    public static final String className = DualButtonFragment.class.getSimpleName();

    /**
     * Views found in onCreateView and reused by onResume, which therefore depends on onCreateView
     * having run.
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
     * Resource ids from DialogOptions; a value of 0 or less leaves the matching view as inflated.
     */
    public int backgroundRes;
    public int imageRes;
    public int titleRes;
    public int subtitleRes;
    /**
     * configureButton maps the style codes to drawables; the action codes are passed to
     * onButtonClick.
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
     * Toolbar settings, read only in onResume.
     */
    public boolean showToolbar = false;
    public int toolbarTitleRes;
    public int toolbarColor;



    /**
     * Listeners created in onCreateView; each stays null if its part is not shown.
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

        // Codes 6 and 9 share one drawable. Codes 1, 5, 0 and 4 each have their own, and any other
        // code, for example 2, takes the last one.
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
        if( style == 9 )
            b.setBackgroundResource(2131230837);
        else
            b.setBackgroundResource(2131230838);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false; the fragment manager attaches the returned view.
        View v = inflater.inflate(2131492974, container, false);

        appBarLayout = v.findViewById(2131296689);
        appBarLayout.setVisibility(View.GONE);
        toolbar = v.findViewById(2131296688);
        this.container = v.findViewById(2131296680);
        imageView = v.findViewById(2131296685);
        titleView = v.findViewById(2131296679);
        subtitleView = v.findViewById(2131296683);
        linkView = v.findViewById(2131296678);
        // The link and the secondary button start INVISIBLE, so their space stays reserved even
        // when unused.
        linkView.setVisibility(View.INVISIBLE);
        primaryButton = v.findViewById(2131296265);
        secondaryButton = v.findViewById(2131296266);
        secondaryButton.setVisibility(View.INVISIBLE);

        // Exceptions during setup, such as missing arguments, are logged, and the partly
        // configured view is still returned.
        try{

            boolean reloadParams = false;

            DialogOptions params = (DialogOptions) getArguments().get("MULTI_EXTRA");
            if(params != null) {

                reloadParams = true;
                backgroundRes = params.background;
                showToolbar = params.showToolbar;
                toolbarTitleRes = params.toolbarTitle;
                toolbarColor = params.toolbarColor;
                imageRes = params.image;
                titleRes = params.title;
                subtitleRes = params.subtitle;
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
                dismissResult = params.dismissResult;

                // Result reported when the fragment closes without a user action
                if(dismissResult == 0)
                    dismissResult = -1;

            }

            // False when no options were found; in that case nothing below runs and no listeners
            // are attached.
            if(reloadParams) {

                // StatusBarUtils.textColorOn derives one text color from the background resource.
                // That color is applied to both the title and the subtitle so they read against
                // the new background.
                if (backgroundRes > 0) {
                    this.container.setBackgroundResource(backgroundRes);
                    int textColor = StatusBarUtils.textColorOn(getContext(), backgroundRes);
                    titleView.setTextColor(textColor);
                    subtitleView.setTextColor(textColor);
                }

                if (imageRes > 0)
                    imageView.setImageResource(imageRes);

                if(titleRes > 0)
                    titleView.setText(titleRes);

                // Only a subtitle resource is supported here; there is no literal-text fallback or
                // alignment change.
                if(subtitleRes > 0)
                    subtitleView.setText(subtitleRes);

                // actionTaken is set before calling the host, so the dismiss report is suppressed
                // even if the cast or the call then fails; failures are logged.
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

                // Runs whenever options exist, so the primary button is always revealed in that
                // case.
                configureButton(primaryButton, primaryButtonText, primaryClickListener, primaryButtonStyle, primaryButtonDescription);

                // Both text and action must be positive; for example, a text id with action 0
                // leaves the button invisible.
                if (secondaryButtonText > 0 && secondaryButtonAction > 0) {

                    secondaryButton.setVisibility(View.VISIBLE);

                    secondaryClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            try {
                                actionTaken = true;
                                ((ButtonListener) getActivity()).onButtonClick(secondaryButtonAction);
                            } catch (Exception e) {
                                AppLog.log(e, AppLog.message(""));
                            }

                        }
                    };

                    configureButton(secondaryButton, secondaryButtonText, secondaryClickListener, secondaryButtonStyle, secondaryButtonDescription);

                }

                // The link is revealed only when both its action and its text are positive.
                if (linkAction > 0 && linkTextRes > 0) {

                    linkView.setVisibility(View.VISIBLE);
                    linkView.setText(linkTextRes);

                    // A link click counts as a user action and goes through the same onButtonClick
                    // as the buttons, so the host tells them apart only by action code.
                    linkClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            actionTaken = true;
                            ((ButtonListener) getActivity()).onButtonClick(linkAction);
                        }
                    };

                    linkView.setOnClickListener(linkClickListener);

                }

            }

        }catch (Exception e){
            AppLog.log(e, AppLog.message(""));
        }

        return v;

    }

    /**
     * Once a listener sets this, nothing resets it.
     */
    public boolean actionTaken = false;
    /**
     * Calls onDismissed only when the host implements this class's DismissListener and no click
     * happened; for example, it sends onDismissed(-1) when the options gave 0.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(getActivity() instanceof DismissListener && !actionTaken)
            ((DismissListener) getActivity()).onDismissed(dismissResult);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When shown, a positive toolbarColor is applied, otherwise a fixed value; the title is
        // set only for a positive resource.
        if(showToolbar) {

            appBarLayout.setVisibility(View.VISIBLE);

            if(toolbarColor > 0)
                toolbar.setBackgroundColor(toolbarColor);
            else
                toolbar.setBackgroundColor(2131099734);

            if(toolbarTitleRes > 0)
                toolbar.setTitleText(toolbarTitleRes);

        }else{
            toolbar.setBackgroundColor(backgroundRes);
        }

        // Hides any open soft keyboard using the title view's window token.
        if(titleView!=null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
        }

        // Runs on every resume, so the title is announced again each time the screen comes back.
        if(getActivity() != null && toolbarTitleRes != 0)

                AccessibilityUtils.announceToAccessibility(getActivity(), getString(toolbarTitleRes));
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
        void onDismissed(int action);
    }
}
