/*
 * Copies AppUtils.isSh3EnrollmentCompleted into AppState.dialogShown and reports OK unless that
 * check throws. RegisterCheckTask, queued later, reads this flag when deciding on shortcuts.
 */
package app.task.step;

import android.app.Activity;

import app.support.AppState;
import app.support.AppUtils;
import app.task.TaskBase;
import app.task.TaskManager;
import app.task.TaskResult;

public class DeviceInfoTask extends TaskBase {
    public Activity activity;

    public DeviceInfoTask(Activity activity, TaskManager callback, boolean fatal) {
        super(callback, fatal);
        this.activity = activity;
    }

    @Override
    public void execute() throws Throwable {

        boolean dialog = AppUtils.isSh3EnrollmentCompleted(activity.getBaseContext());
        AppState.getInstance().dialogShown = dialog;
        failed = false;
        result = new TaskResult(TaskManager.ResultStatus.OK, "OK", "ok");

    }
}
