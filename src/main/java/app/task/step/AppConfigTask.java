/*
 * Startup step that downloads the app configuration from the registry service and copies its
 * sections into the AppState singleton. Like the app check, it sends one blocking request with a
 * one-time password from SdkFacade, and the HTTP code decides the result: 200 is OK, any other
 * code is ERROR with the code as text, and a null response is ERROR -1. Numeric settings arrive as
 * strings and fall back to defaults when they cannot be parsed.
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
import sybevel.posteapp.appposteid.models.appregistry.appconfig.AppConfigRes;
import sybevel.posteapp.appposteid.models.appregistry.appconfig.Config;
import sybevel.posteapp.appposteid.restclient.IActionsAppRegistry;

import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppConfigTask extends TaskBase {
    public static final String TAG = AppConfigTask.class.getSimpleName();
    public Context context;

    public AppConfigTask(Context context, TaskManager callback, boolean fatal) {
        super(callback, fatal);
        this.context = context;
    }

    @Override
    public void execute() throws Throwable {
        JODRequest jodRequest = new JODRequest();

        RetrofitFactory retrofitFactory = RetrofitFactory.getInstance(context);
        ServerConfig.getServerUrls();
        IActionsAppRegistry actionsAppRegistry = retrofitFactory.
                createService("https://appregistry.example/",
                        IActionsAppRegistry.class, GsonConverterFactory.create(), true);
        //SEND REQUEST TO SERVER
        Response<AppConfigRes> jodResponse = actionsAppRegistry.doAppConfig(SdkFacade.getInstance(context).generateOtp(), jodRequest).execute();
        if (jodResponse != null) {
            AppLog.builder("APPCONFIG RESPONSE : ").append(jodResponse.code()).toString();
            if (HttpURLConnection.HTTP_OK == jodResponse.code()) {
                // Without a body or config, a 200 still counts as OK and leaves the AppState
                // fields unchanged.
                if (jodResponse.body() != null && jodResponse.body().getBody() != null && jodResponse.body().getBody().getConfig() != null) {

                    Config config = jodResponse.body().getBody().getConfig();

                    //STORE APPS
                    AppState.getInstance().apps = config.getAndroid().getAppsPoste();
                    AppLog.builder(">>>>>>>>>>>> APP LIST     : ").append(AppState.getInstance().apps).toString();
                    //OBTAIN PASSWORD RULES
                    AppState.getInstance().serviceNames = config.getRegolePassword().getRegole();
                    AppLog.builder(">>>>>>>>>>>> REGOLE PWD   : ").append(AppState.getInstance().serviceNames).toString();
                    //OBTAIN PASSWORD CHANGE ERRORS
                    AppState.getInstance().extras = config.getErroriCambioPassword();
                    AppLog.builder(">>>>>>>>>>>> MAPPA ERRORI : ").append(AppState.getInstance().extras).toString();
                    // STORE RATING EXPIRATION (SECONDS)
                    long timestamp = 0;
                    try {
                        // Long.parseLong throws NumberFormatException for null as well as for
                        // non-numeric text, so both cases keep timestamp at 0.
                        timestamp = Long.parseLong(config.getScadValutazioneStoreSecondi());
                    } catch (NumberFormatException e) {
                        AppLog.builder("").append(e.getLocalizedMessage()).toString();
                    }
                    AppState.getInstance().setTimestamp(timestamp);
                    String value = ">>>>>>>>>>>> SCADENZA VALUTAZIONE APP : " + AppState.getInstance().getTimestamp();
                    //OBTAIN TOKEN TIMEOUT
                    int timeout = 120;
                    try {
                        // Same fallback here: "90" gives 90 seconds, while null or "abc" leaves
                        // the 120-second default.
                        timeout = Integer.parseInt(config.getIntervalloTokenSecondi());
                    } catch (NumberFormatException e) {
                        AppLog.builder("").append(e.getLocalizedMessage()).toString();
                    }
                    AppState.getInstance().timeoutSeconds = timeout;
                    AppLog.builder(">>>>>>>>>>>> INTERVALLO DEL TOKEN : ").append(AppState.getInstance().timeoutSeconds).toString();

                    // Stored even when null; the null check below guards only the read of the
                    // enabled flag.
                    AppState.getInstance().moreServiceInfo = config.getMoreServiceInfo();
                    if (config.getMoreServiceInfo() != null)
                        AppLog.builder(">>>>>>>>>>>>>>>>>> INFO COSTI ENBLED : ").append(config.getMoreServiceInfo().isEnabled()).toString();

                    try {
                        // Any exception while reading the flag is caught, so forceUpdate keeps its
                        // previous value and the task still succeeds.
                        AppState.getInstance().forceUpdate = config.isCheckRegFix();
                    } catch (Exception e) {
                        AppLog.appendError(e, AppLog.builder(""));
                    }

                    //OBTAIN RESET POLICIES
                    AppState.getInstance().resetPasswordInfo = config.getResetPasswordNoSMS();
                    // resetPasswordInfo may also be stored as null; only the read of the enabled
                    // flag is guarded.
                    if (config.getResetPasswordNoSMS() != null)
                        AppLog.builder(">>>>>>>>>>>>>>>>>> RESET PWD NO SMS ENBLED : ").append(config.getResetPasswordNoSMS().isEnabled()).toString();


                    try {
                        AppState.getInstance().forceUpdate = config.isCheckRegFix();
                    } catch (Exception e) {
                        AppLog.appendError(e, AppLog.builder(""));
                    }
                }
                //OK HERE, APPCONFIG QUEST ACCOMPLISHED :-)
                failed = false;
                result = new TaskResult(TaskManager.ResultStatus.OK, "0", null);
            } else { //ON REQUEST ERROR, STOP THE TASK EXECUTION HERE
                failed = true;
                // Example: a 500 reply gives code "500". TaskManager queues this task as fatal, so
                // this ends the queue.
                result = new TaskResult(TaskManager.ResultStatus.ERROR, AppLog.builder("").append(jodResponse.code()).toString(), jodResponse.message());
            }
        } else {
            failed = true;
            result = new TaskResult(TaskManager.ResultStatus.ERROR, "-1", "NO RESPONSE");
        }
    }
}
