package app.task.step;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import app.support.AppUtils;
import app.task.TaskBase;
import app.task.TaskManager;
import app.task.TaskResult;

import common.util.text.log.AppLog;

import app.sdk.core.SdkFacade;
import app.config.TestAppInfo;

/**
 * Registers the device with the SDK only once. Success is remembered in general_preferences, so
 * later starts skip registration.
 */
public class XKeyCheckTask extends TaskBase {

    public static final String TAG = XKeyCheckTask.class.getSimpleName();
    public SharedPreferences prefs;
    public SdkFacade xkeyClient;
    public Activity activity;
    public String token;

    public XKeyCheckTask(Activity activity, TaskManager callback, boolean fatal, String token) {
        super(callback, fatal);
        this.activity = activity;
        this.token = token;
    }

	@Override
	public void execute() throws Throwable {

	    //SHARED PREFERENCE, IF APP IS ALREADY REGISTERED
        prefs = activity.getSharedPreferences("general_preferences",
                Context.MODE_PRIVATE);
        boolean xkey_already_registered = prefs.getBoolean("xkey_already_registered", false);

        //LOAD XKEY
        xkeyClient = SdkFacade.getInstance(activity.getApplicationContext());

        //REGISTER THE XKEY DEVICE IF NOT YET REGISTERED
        if (!xkey_already_registered && activity != null) {
            TestAppInfo xkeyInfo = xkeyClient.core.registerApp(activity);

            if (xkeyInfo != null && "0".equals(xkeyInfo.status)) { //SUCCESS: the device is now registered :-)

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("xkey_already_registered", true);
                // apply writes asynchronously, but later getBoolean calls on the same preferences
                // see the new value immediately.
                editor.apply();
                //OK HERE, INITCONFIG QUEST DUE ACCOMPLISHED :-)
                result = new TaskResult(TaskManager.ResultStatus.OK, "0", "Operazione completata con successo");

                // Send the notification token after the registration
                if (FirebaseInstanceId.getInstance() != null && FirebaseInstanceId.getInstance().getToken() != null) {
                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                    if (this.token != null && refreshedToken != null) {
                        AppLog.concat("newToken:", refreshedToken);
                        AppUtils.updateNotificationToken(activity.getApplicationContext(), refreshedToken);
                        // result is already set to OK, so returning skips the fallback assignment
                        // below.
                        return;
                    }
                }
                return;
            }
            //ON REQUEST ERROR, STOP THE TASK EXECUTION HERE
            failed = true;
            // If registerApp returns null, reading code throws here, and TaskBase.run records
            // the failure instead.
            result = new TaskResult(TaskManager.ResultStatus.ERROR, xkeyInfo.code, xkeyInfo.message);
            return;
        }

        //OK HERE, INITCONFIG QUEST DUE ACCOMPLISHED :-)
        result = new TaskResult(TaskManager.ResultStatus.OK, "0", "Operazione completata con successo");
    }
}
