/*
 * Forwards the outcome of the challenge request to the listener held by a ChallengePresenter. A
 * 200 response with a body goes to onChallengeReceived, and every other outcome goes to
 * onChallengeError with result false.
 */
package app.underage.ui;

import androidx.annotation.NonNull;

import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChallengeCallback implements Callback<ChallengeUAgeRes> {

    @NonNull
    public final ChallengePresenter challengePresenter;

    public ChallengeCallback(@NonNull ChallengePresenter challengePresenter) {
        this.challengePresenter = challengePresenter;
    }

    @Override
    public void onFailure(@NonNull Call<ChallengeUAgeRes> call, @NonNull Throwable t) {
        ChallengePresenter.getTag();
        String message = "get challenge ERROR " + t.getLocalizedMessage();
        // Uses the same "net" code and message key as the other callbacks for transport failures.
        challengePresenter.listener.onChallengeError(false, "net", "app_error_notify_to_be");
    }

    @Override
    public void onResponse(@NonNull Call<ChallengeUAgeRes> call, @NonNull Response<ChallengeUAgeRes> response) {
        // A non-200 status such as 404, or a 200 with an empty body, falls through to the error
        // branch with "be_response_not_valid".
        if (response != null && response.body() != null && (response.code() == 200)) {
            ChallengeUAgeRes challengeUnderageRes = response.body();
            challengePresenter.listener.onChallengeReceived(challengeUnderageRes);
        } else {
            challengePresenter.listener.onChallengeError(false, "be_response_not_valid", "app_error_notify_to_be");
        }
    }
}
