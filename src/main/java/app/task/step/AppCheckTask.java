/*
 * Startup step that asks the app-registry service for an app check and stores what it reports into
 * AppState. The request is sent synchronously, so it blocks the task executor's thread until the
 * server answers. The HTTP outcome then decides the result and failed values that TaskBase
 * publishes.
 */
package app.task.step;

import android.content.Context;

import java.net.HttpURLConnection;

import app.network.RetrofitFactory;
import app.network.ServerConfig;
import app.support.AppState;
import app.sdk.core.SdkFacade;
import app.task.TaskBase;
import app.task.TaskManager;
import app.task.TaskResult;

import common.util.text.log.AppLog;

import sybevel.posteapp.appposteid.models.JODRequest;
import sybevel.posteapp.appposteid.models.appregistry.appcheck.AppCheckBody;
import sybevel.posteapp.appposteid.models.appregistry.appcheck.AppCheckRes;
import sybevel.posteapp.appposteid.restclient.IActionsAppRegistry;

import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppCheckTask extends TaskBase {
    public static final String TAG = AppCheckTask.class.getSimpleName();
    public Context context;

    public AppCheckTask(Context context, TaskManager callback, boolean fatal) {
        super(callback, fatal);
        this.context = context;
    }

    @Override
    public void execute() throws Throwable {
        JODRequest jodRequest = new JODRequest();

        RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(context);
        ServerConfig.getServerUrls();
        // Service bound to the fixed registry base URL, with Gson converting the JSON response.
        IActionsAppRegistry actionsAppRegistry = retrofitFactory.
                createService("https://appregistry.example/",
                        IActionsAppRegistry.class, GsonConverterFactory.create(), true);
        // SEND REQUEST TO SERVER
        Response<AppCheckRes> jodResponse = actionsAppRegistry.doAppCheck(SdkFacade.getInstance(context).generateOtp(), jodRequest).execute();
        // There are three outcomes. HTTP 200 gives OK even when the body is empty. Any other code
        // gives ERROR with that code as text. A null response gives code -1.
        if (jodResponse != null) {
            AppLog.builder("APPCHECK RESPONSE : ").append(jodResponse.code()).toString();
            if (HttpURLConnection.HTTP_OK == jodResponse.code()) {
                if (jodResponse.body() != null && jodResponse.body().getBody() != null) {
                    AppCheckBody body = jodResponse.body().getBody();

                    // STORE THE ALERT MESSAGE, IF ANY
                    String pending = body.getAlertMessage();
                    // A null or empty alert message clears pendingUrl, so no earlier value
                    // survives.
                    if (pending != null && !"".equals(pending)) {
                        AppState.getInstance().pendingUrl = pending;
                    }
                    else
                        AppState.getInstance().pendingUrl = null;
                    final String errorMsg = body.getErrorMessage();
                    final String errorCode = body.getErrorCode();

                    // pendingAction holds the error message only when both code and message are
                    // meaningful. Code "0" or null, or an empty or null message, clears it; for
                    // example, code "12" with message "X" stores "X".
                    if (errorCode == null || "0".equals(errorCode) || errorMsg == null || "".equals(errorMsg))
                        AppState.getInstance().pendingAction = null;
                    else
                        AppState.getInstance().pendingAction = errorMsg;
                }
                /** OK HERE, APPCHECK QUEST ACCOMPLISHED :-) * */
                failed = false;
                result = new TaskResult(TaskManager.ResultStatus.OK, "0", null);
            } else { //ON REQUEST ERROR, STOP THE TASK EXECUTION HERE
                failed = true;
                // Example: a 503 reply yields code "503", with the HTTP reason phrase as the
                // message.
                result = new TaskResult(TaskManager.ResultStatus.ERROR, AppLog.builder("").append(jodResponse.code()).toString(), jodResponse.message());
            }
        } else {
            failed = true;
            result = new TaskResult(TaskManager.ResultStatus.ERROR, "-1", "NO RESPONSE");
        }
    }
}
