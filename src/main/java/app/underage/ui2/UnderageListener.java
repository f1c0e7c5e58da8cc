package app.underage.ui2;

import sybevel.posteapp.appposteid.models.underage.Underage;

/**
 * Callback towards the activity hosting the underage screens.
 */
public interface UnderageListener {
    /**
     * isFinal is false for a row bind error and true when the list load fails or returns nothing.
     */
    public void onError(String errorCode, String errorMessage, boolean isFinal);
    public void onEmptyList();
    public void onUnderageSelected(Underage underage);
}
