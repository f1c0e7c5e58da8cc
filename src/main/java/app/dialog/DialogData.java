/*
 * Serializable holder for a dialog's title, plain body and formatted body.
 */
package app.dialog;

import app.text.spans.FormattedText;

import java.io.Serializable;

public class DialogData implements Serializable {
    public String title;
    public String body;
    public FormattedText bodyText;
}
