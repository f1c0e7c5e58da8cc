/*
 * Mutable holder giving TaskManager and its tasks the current Activity.
 */
package app.task;

import android.app.Activity;

public class ActivityHolder {
    public Activity activity;
}
