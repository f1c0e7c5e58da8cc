/*
 * Builds the spoken text for an authorization history row when accessibility focus lands on it,
 * joining the holder's title, time, date and result texts into the view's content description just
 * before the focus event goes out. The prefix depends on the isLoading flag, which lives on the
 * adapter rather than on this delegate, so every delegate built with the same adapter reads and
 * sets one shared value.
 */
package app.home.support;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import sybevel.posteapp.appposteid.home.AuthorizationHistoryV4Adapter;

// The first focused history item also announces the section name; the following ones read only their own content
public class HistoryItemAccessibility extends View.AccessibilityDelegate {
    /**
     * Holds the isLoading flag that decides whether the section heading is still to be read.
     * Example: with the flag false, focusing row A reads the heading plus A and sets the flag,
     * then focusing row B reads only B.
     */
    public final AuthorizationHistoryV4Adapter adapter;
    public final AuthorizationHistoryV4Adapter.ViewHolder holder;


    public HistoryItemAccessibility(AuthorizationHistoryV4Adapter adapter, AuthorizationHistoryV4Adapter.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void sendAccessibilityEvent(View view, int type) {
        // Only accessibility-focus events rewrite the description; any other event type reaches
        // the base delegate with the description untouched.
        if (type == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            if (!adapter.isLoading) {
                // Set before the text is built, so the next row focused under this adapter takes
                // the short branch.
                adapter.isLoading = true;
                String toRead = "Sezione Storico delle autorizzazioni. ";
                toRead += holder.homeListItemTitleTV.getText() + ". Ore ";
                toRead += holder.homeListItemTimeTV.getText() + ". ";
                toRead += holder.homeListItemDateTV.getText() + ". ";
                toRead += holder.homeListItemResultTV.getText();
                view.setContentDescription(toRead);
            } else {
                String toRead = "";
                toRead += holder.homeListItemTitleTV.getText() + ". Ore ";
                toRead += holder.homeListItemTimeTV.getText() + ". ";
                toRead += holder.homeListItemDateTV.getText() + " .";
                toRead += holder.homeListItemResultTV.getText();
                view.setContentDescription(toRead);
            }
        }
        // Called last for every event type, so a focus event is dispatched only after the new
        // content description is in place.
        super.sendAccessibilityEvent(view, type);
    }
}
