/*
 * Reacts to the certificate-deletion response by hiding the activity's progress indicator and
 * calling onDeleteCertCompleted. A response counts as success only when its body's status equals
 * v4_success. Anything else goes to handleFailure, including a null response or a null body.
 * Unauthorized responses and failures end exactly like success, so the activity reaches
 * onDeleteCertCompleted whatever the outcome.
 */
package app.ui.settings;

import sybevel.posteapp.appposteid.models.deactivatepid.DeactivateV4Res;
import sybevel.posteapp.appposteid.settings.DeactivateSH3ByOTPAct;

import app.network.AuthCallback;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Callback for delete certificate call
 */
public class DeleteCertCallback extends AuthCallback<DeactivateV4Res> {

    public final DeactivateSH3ByOTPAct activity;

    public DeleteCertCallback(DeactivateSH3ByOTPAct act, app.auth.AuthCallback callbackHost) {
        super(callbackHost);
        activity = act;
    }

    @Override
    public void handleResponse(Call<DeactivateV4Res> call, Response<DeactivateV4Res> response) {
        try {
            // Any exception thrown while reading the response here is also routed to handleFailure
            // by the catch below.
            if (response != null && response.body() != null && "v4_success".equals(response.body().getStatus())) {
                activity.showProgress(false);
                activity.onDeleteCertCompleted();
            } else {
                handleFailure(call, new Exception("Not json response. Errors occurred"));
            }
        } catch (Exception err) {
            handleFailure(call, err);
        }
    }

    @Override
    public void handleUnauthorized(Call<DeactivateV4Res> call, Response<DeactivateV4Res> response) {
        activity.showProgress(false);
        activity.onDeleteCertCompleted();
    }

    @Override
    public void handleFailure(Call<DeactivateV4Res> call, Throwable t) {
        activity.showProgress(false);
        activity.onDeleteCertCompleted();
    }
}
