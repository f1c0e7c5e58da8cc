/*
 * Reports the outcome of the under-age authorization request to the activity. Both the failure
 * path and the response path first hide the activity's progress indicator and clear its loading
 * flag. Each then calls onError with a success flag, a code and a message. Only an HTTP 200 body
 * whose status is "v4_signed" sets the flag to true, and any parsed body still passes its own code
 * and message through.
 */
package app.underage.ui;

import androidx.annotation.NonNull;

import sybevel.posteapp.appposteid.authorize.underageauth.AuthorizeUnderAgeAct;
import sybevel.posteapp.appposteid.models.authorizeunderage.az.AzUAgeRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import common.util.text.log.AppLog;

public class AzResponseCallback implements Callback<AzUAgeRes> {

    @NonNull
    public final AuthorizeUnderAgeAct activity;

    public AzResponseCallback(@NonNull AuthorizeUnderAgeAct activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NonNull Call<AzUAgeRes> call, @NonNull Throwable t) {
        AppLog.message("az response error : ").append(t.getLocalizedMessage()).toString();
        activity.showProgress(false);
        activity.loading = false;
        // A transport failure never reaches the server, so it is reported with result false and
        // the fixed code "net".
        activity.onError(false, "net", "app_error_notify_to_be");
    }

    @Override
    public void onResponse(@NonNull Call<AzUAgeRes> call, @NonNull Response<AzUAgeRes> response) {
        AppLog.message("az response: ").append(response.body()).toString();
        boolean result = false;
        activity.showProgress(false);
        activity.loading = false;
        AzUAgeRes azResponse = null;
        // azResponse is assigned only inside this 200 branch, so a non-200 reply always ends in
        // the fixed-code branch below. For example, a 200 body with status "v4_rejected" gives
        // result false but still forwards that body's code and message.
        if (response.code() == 200) {
            if (!"".equals(response)) {
                azResponse = response.body();
                if (azResponse != null && !"".equals(azResponse) && azResponse.getStatus() != null) {
                    if (azResponse.getStatus().equals("v4_signed")) {
                        result = true;
                    }
                }
            }
        }
        if (azResponse != null) {
            activity.onError(result, azResponse.getCode(), azResponse.getMessage());
        } else {
            // This branch is reached on a non-200 status or on a 200 with no body.
            activity.onError(result, "be_response_not_valid", "app_error_notify_to_be");
        }
    }
}
