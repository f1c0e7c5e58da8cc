package app.ui.dialog;

import java.io.Serializable;

import app.storage.richtext.RichText;

/**
 * Options of the full-screen dialogs, passed as the "MULTI_EXTRA" argument (or Intent extra for
 * MultiuseAct). A value of 0 / null / false means "not set". Resource ids are R ids.
 *
 * MessageFragment, DualButtonFragment and CheckableDialogFragment read the first group;
 * MessageFragment2 reads the second group; MultiuseAct reads isMessage1 / isMessage2 to pick the
 * fragment (MessageFragment2 if isMessage2, MessageFragment if isMessage1, else DualButtonFragment).
 */
public class DialogOptions implements Serializable {

    // ---- MessageFragment, DualButtonFragment, CheckableDialogFragment ----
    /** Background drawable/colour of the whole screen (also the toolbar colour when no toolbar). */
    public int background;
    /** Show the app bar with toolbarTitle / toolbarColor. */
    public boolean showToolbar;
    /** String resource of the toolbar title (also announced to accessibility). */
    public int toolbarTitle;
    /** Colour resource of the toolbar (0 = blue_poste). */
    public int toolbarColor;
    /** Drawable of the image. */
    public int image;
    /** String resource of the title text. */
    public int title;
    /** String resource of the subtitle (wins over subtitleText). */
    public int subtitle;
    /** Plain subtitle text (MessageFragment, CheckableDialogFragment). */
    public String subtitleText;
    /** Button style codes: 0 light, 1 dark, 4 secondary, 5 special, 6 special stroke, other transparent. */
    public int primaryButtonStyle;
    /** String resource of the primary button (required: the primary button is always shown). */
    public int primaryButtonText;
    /** String resource of the primary button's content description. */
    public int primaryButtonDescription;
    /** Code passed to the host's onButtonClick when the primary button is pressed. */
    public int primaryButtonAction;
    public int secondaryButtonStyle;
    /** Secondary button shown when secondaryButtonText and secondaryButtonAction are > 0. */
    public int secondaryButtonText;
    public int secondaryButtonDescription;
    public int secondaryButtonAction;
    /** Link text (MessageFragment, DualButtonFragment) or checkbox text (CheckableDialogFragment). */
    public int optionText;
    /** Code of the link click / checkbox change. */
    public int optionAction;
    /** Subtitle aligned to the start instead of centred. */
    public boolean alignTextStart;
    /** The image is an animated GIF. */
    public boolean animatedImage;
    /** Code passed to onDismissed when the screen closes without a click (0 = -1). */
    public int dismissResult;
    /** Background of the content block. */
    public int contentBackground;

    // ---- MessageFragment2 ----
    public int backgroundRes;
    public boolean hasToolbar;
    /** String resource of the toolbar title. */
    public int titleRes;
    public int imageRes;
    public RichText titleText;
    public RichText subtitleRichText;
    public int primaryStyle;
    public int primaryText;
    public int primaryDescRes;
    /** Code passed to the host's onButtonClicked for the primary button. */
    public int primaryTarget;
    public int secondaryStyle;
    public int secondaryText;
    public int secondaryDescRes;
    public int secondaryTarget;
    /** Link text and its code. */
    public int messageTextRes;
    public int messageTarget;
    public boolean isGif;
    public int dismissCode;
    public int containerBackgroundRes;

    // ---- MultiuseAct ----
    public boolean isMessage1;
    public boolean isMessage2;
}
