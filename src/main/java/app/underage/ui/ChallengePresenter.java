/*
 * Holds the listener that ChallengeCallback notifies with either a received challenge or an error.
 * It keeps only a weak reference to the activity, so it does not keep the activity alive.
 */
package app.underage.ui;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import sybevel.posteapp.appposteid.models.authorizeunderage.challenge.ChallengeUAgeRes;

public class ChallengePresenter {

    @NonNull
    public WeakReference<Activity> activityRef;
    @NonNull
    public ChallengeListener listener;

    public ChallengePresenter(@NonNull Activity activity, @NonNull ChallengeListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }


    public static String getTag() {
        return "d";
    }

    public interface ChallengeListener {
        void onChallengeReceived(@NonNull ChallengeUAgeRes challenge);

        /**
         * In every call from ChallengeCallback, result is false. The code is "net" for transport
         * failures and "be_response_not_valid" for unusable responses.
         */
        void onChallengeError(boolean result, @Nullable String code, @Nullable String message);

    }
}
