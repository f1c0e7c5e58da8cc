/*
 * Initializes the XKey SDK through SdkFacade with the settings of the current server environment;
 * it is the first task TaskManager queues. On success it may push the current Firebase token, but
 * only when XKeyCheckTask has already stored the registered flag during an earlier run; otherwise
 * XKeyCheckTask sends the token after it registers. A non-zero init code is an ERROR, and because
 * the task is fatal this stops the whole queue.
 */
package app.task.step;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import app.network.ServerConfig;
import app.support.AppUtils;
import app.support.Environment;
import app.task.TaskBase;
import app.task.TaskManager;
import app.task.TaskResult;

import common.util.text.log.AppLog;

import app.sdk.core.SdkFacade;
import app.config.AppInfo;
import app.config.InitConfig;

public class XKeyInitTask extends TaskBase {

    public static final String TAG = XKeyInitTask.class.getSimpleName();
    public SdkFacade xkeyClient;
    public Activity activity;
    public String token;
    public SharedPreferences prefs;

    public XKeyInitTask(Activity activity, TaskManager callback, boolean fatal, String token) {
        super(callback, fatal);
        this.activity = activity;
        this.token = token;
    }

	@Override
	public void execute() throws Throwable {
	    //LOAD XKEY

        Environment env = Environment.valueOf(ServerConfig.environment.name());
        this.xkeyClient = SdkFacade.getInstance(activity.getApplicationContext());
        InitConfig cfg = new InitConfig();
        cfg.activity = activity;
        cfg.appId = env.appId;
        cfg.appName = env.appName;
        cfg.ivIn = env.ivIn;
        cfg.keyIn = env.keyIn;
        cfg.serviceUrl = env.serviceUrl;
        cfg.skipSsl = env.skipSsl;
        cfg.notificationToken = token;
        // Four certificate files, given by relative path, are handed to the SDK through
        // cfg.certificateList.
        List<String> leaves = new ArrayList<>();
        leaves.add("certificates/appregistry-posteid-mobile-poste-it_int.pem");
        leaves.add("certificates/appregistry-posteid-mobile-poste-it_leaf.pem");
        leaves.add("certificates/intermedio_appregistry_posteid.cer");
        leaves.add("certificates/appregistry-posteid.mobile.poste.it.crt");
        cfg.certificateList = leaves;
        AppLog.builder("ENV : ").append(env.name()).toString();
        String value = "REGISTRY BASE URL : " + env.serviceUrl;

        AppInfo initInfo = xkeyClient.core.initialize(cfg);
        AppLog.builder("XKey Initialization result: ").append(initInfo.code).toString();

        // Initialization succeeds only on code "0". The comparison is called on the constant, so a
        // null code counts as a failure rather than throwing.
        if ("0".equals(initInfo.code)) {

            this.prefs = activity.getSharedPreferences("general_preferences",
                    Context.MODE_PRIVATE);
            boolean xkey_already_registered = this.prefs.getBoolean("xkey_already_registered",
                    false);


            // Send the notification token if the device is already registered
            if (FirebaseInstanceId.getInstance() != null && FirebaseInstanceId.getInstance().getToken() != null && xkey_already_registered) {
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                if (this.token != null && refreshedToken != null) {
                    AppLog.concat("newToken:", refreshedToken);
                    AppUtils.updateNotificationToken(activity.getApplicationContext(), refreshedToken);
                }
            }
            //OK HERE, INITCONFIG QUEST DUE ACCOMPLISHED :-)
            result = new TaskResult(TaskManager.ResultStatus.OK, "0", "Operazione completata con successo");
        } else {
            //ON REQUEST ERROR, STOP THE TASK EXECUTION HERE
            failed = true;
            // The label and summary fields become the result's code and message.
            result = new TaskResult(TaskManager.ResultStatus.ERROR, initInfo.label, initInfo.summary);
        }
    }
}
