/*
 * Handles the update-device call queued in EnrollAct.completeActivation. The activity serves as
 * the progress host, success is ignored and failure is only logged under EnrollAct's tag.
 */
package sybevel.posteapp.appposteid.enroll;

import android.util.Log;

import sybevel.posteapp.appposteid.ActivityProgressHost;
import sybevel.posteapp.appposteid.models.BaseJODResponse;
import sybevel.posteapp.appposteid.restclient.ApiCallback;

import retrofit2.Response;

final class UpdateDeviceCallback extends ApiCallback<BaseJODResponse> {

    final EnrollAct act;

    UpdateDeviceCallback(EnrollAct act, ActivityProgressHost waitingActivity) {
        super(waitingActivity);
        this.act = act;
    }

    @Override
    public final void onSuccess(final Response<BaseJODResponse> response) {
        // nothing to do on success
    }

    @Override
    public final void onFailure(final Throwable t) {
        Log.i(EnrollAct.LOG_TAG, "ERRORE UPDATE DEVICE " + t.getLocalizedMessage());
    }
}
