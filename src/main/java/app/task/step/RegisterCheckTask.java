/*
 * Asks the ScaLibrary client whether this app registration is still valid, then updates local
 * state to match. An enabled registration sets mode TRUE and, if enrollment was recorded, creates
 * app shortcuts. A registration that is no longer enabled clears the local enrollment flag and
 * dynamic shortcuts and sets mode FALSE.
 */
package app.task.step;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Build;

import app.support.AppState;
import app.support.AppUtils;
import app.task.TaskBase;
import app.task.TaskManager;
import app.task.TaskResult;

import common.util.text.log.AppLog;

import sca.client.ScaLibrary;
import app.auth.device.FlaggedDeviceInfo;

public class RegisterCheckTask extends TaskBase {
    public static final String TAG = RegisterCheckTask.class.getSimpleName();
    public ScaLibrary sh3Client;
    public Activity activity;

    public RegisterCheckTask(Activity activity, TaskManager callback, boolean fatal) {
        super(callback, fatal);
        this.activity = activity;
    }

    @Override
    public void execute() throws Throwable {
        sh3Client = ScaLibrary.getInstance(activity);
        FlaggedDeviceInfo info = sh3Client.checkAppRegistration();
        AppLog.builder("CheckRegisterApp result: [").append(info.code).append("]\nerrorCode: [").append(info.name).append("]\nerrorDesc: [").append(info.version).append("]\nisValid: [").append(info.enabled).append("]").toString();

        // Code 0 means the check itself succeeded; info.enabled then says whether the account is
        // still active.
        if (info.code == 0) {
            result = new TaskResult(TaskManager.ResultStatus.OK, "0", "Operazione completata con successo");
            AppState.getInstance().mode = TriState.TRUE;
            //ACCOUNT IS DE-ENROLLED ON THE SERVER, SO DELETE THE OTHER LOCAL INFO
            if (!info.enabled) {
                AppState.getInstance().dialogShown = false;
                //FORCE REMOVE ENROLLMENT OK FLAG
                SharedPreferences prefsCert = activity.getSharedPreferences("cert_preferences", Context.MODE_PRIVATE);
                // commit() writes synchronously, so the cleared flag is stored before the task
                // finishes.
                prefsCert.edit().putBoolean("SH3_ENROLLMENT_COMPLETED", false).commit();
                AppState.getInstance().mode = TriState.FALSE;

                // ShortcutManager exists only from API 25. Errors here are caught, so the check
                // still reports OK.
                if (Build.VERSION.SDK_INT >= 25) {
                    try {
                        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                        shortcutManager.removeAllDynamicShortcuts();
                    } catch (Exception e) {
                        AppLog.appendError(e, AppLog.builder(""));
                    }
                }
            }
            // dialogShown comes from DeviceInfoTask, or was just cleared above for a registration
            // that is no longer enabled.
            if (info.enabled && AppState.getInstance().dialogShown) {
                AppUtils.createAppShortcuts(activity);
            }

        } else {
            failed = true;
            // The library's fields become code, message and extra, and TAG becomes the detail.
            // TaskManager queues this task as non-fatal, so the result is published as WARN.
            result = new TaskResult(TaskManager.ResultStatus.ERROR, info.name, info.version, TAG, info.platform);
        }
    }
}
