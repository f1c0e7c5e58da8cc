package app.ui.dialog;

import java.io.Serializable;

import app.storage.richtext.RichText;

/**
 * Options of MultiUseFragment, passed as the "MULTIUSE_ULTIMATE_EXTRA" argument. A value of
 * 0 / null / false means "not set". Resource ids are R ids.
 */
public class MultiUseArgs implements Serializable {
    /** Background of the whole screen (also the toolbar colour when no toolbar). */
    public int backgroundRes;
    public boolean hasToolbar;
    /** String resource of the toolbar title. */
    public int titleBarTextRes;
    public int toolbarColor;
    public int imageRes;
    /** Title: string resource, plain text or rich text. */
    public int titleRes;
    public String titleString;
    public RichText titleText;
    /** Subtitle: string resource, plain text or rich text. */
    public int subtitleRes;
    public String subtitleString;
    public RichText subtitleText;
    /** Primary button (shown when hasPrimary): style code, text, description, code sent to onButtonClicked. */
    public boolean hasPrimary;
    public int primaryStyle;
    public int primaryText;
    public int primaryDescRes;
    public int primaryTarget;
    /** Secondary button (shown when hasSecondary). */
    public boolean hasSecondary;
    public int secondaryStyle;
    public int secondaryText;
    public int secondaryDescRes;
    public int secondaryTarget;
    /** Checkbox (shown when hasCheckBox): text and code sent to onCheckChanged2. */
    public boolean hasCheckBox;
    public int checkBoxTextRes;
    public int checkBoxTarget;
    /** Link (shown when hasLink): text and code sent to onButtonClicked. */
    public boolean hasLink;
    public int linkTextRes;
    public int linkTarget;
    /** Texts aligned to the start. */
    public boolean alignText;
    public boolean isGif;
    /** Code sent to onDismissed when the screen closes without a click. */
    public int dismissCode;
    public int containerBackgroundRes;
}
