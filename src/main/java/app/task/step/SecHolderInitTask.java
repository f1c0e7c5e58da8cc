/*
 * Loads the ScaLibrary configuration from the file named by SH3Env into the shared client. It
 * reports OK on code 0, and otherwise ERROR with the library's name and version fields as code and
 * message. TaskManager queues it as non-fatal, so a failure is published as WARN and the queue
 * continues.
 */
package app.task.step;

import android.app.Activity;

import sybevel.posteapp.appposteid.utils.SH3Env;

import app.task.TaskBase;
import app.task.TaskManager;
import app.task.TaskResult;

import common.util.text.log.AppLog;

import sca.client.ScaLibrary;
import app.auth.device.BaseDeviceInfo;
import app.auth.device.DeviceSettings;

public class SecHolderInitTask extends TaskBase {
    public static final String TAG = SecHolderInitTask.class.getSimpleName();
    public ScaLibrary sh3Client;
    public Activity activity;

    public SecHolderInitTask(Activity activity, TaskManager callback, boolean fatal) {
        super(callback, fatal);
        this.activity = activity;
    }

    @Override
    public void execute() throws Throwable {
        sh3Client = ScaLibrary.getInstance(activity);

        DeviceSettings settings = new DeviceSettings();
        // The path of the config file travels in the deviceName field of DeviceSettings.
        settings.deviceName = SH3Env.getSH3ConfigFile();
        BaseDeviceInfo info = sh3Client.loadConfig(settings);
        int type = info.code;

        AppLog.builder("SecHolder Initialization result: ").append(info.code).toString();

        if (info.code == 0) {
            result = new TaskResult(TaskManager.ResultStatus.OK, "0", "Operazione completata con successo");
        } else {
            //ON REQUEST ERROR, STOP THE TASK EXECUTION HERE
            failed = true;
            result = new TaskResult(TaskManager.ResultStatus.ERROR, info.name, info.version);
        }
    }
}
