/*
 * Receives the result of a Play Core in-app review info request. Only when the request succeeded
 * and RateAppHelper.shouldShowRating agrees for the application context does it hand the
 * ReviewInfo to HomeAct.launchReviewFlow, together with the same manager and helper.
 */
package app.home.support;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import app.rating.RateAppHelper;

import sybevel.posteapp.appposteid.home.HomeAct;

public class ReviewInfoListener implements OnCompleteListener<ReviewInfo> {

    public final HomeAct activity;
    public final RateAppHelper reviewEligibility;
    public final ReviewManager reviewManager;

    public ReviewInfoListener(HomeAct activity, RateAppHelper reviewEligibility, ReviewManager reviewManager) {
        this.activity = activity;
        this.reviewEligibility = reviewEligibility;
        this.reviewManager = reviewManager;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        // The success check comes first, which also skips the eligibility check. getResult is read
        // only after it, because a Play Core task throws when asked for the result of a failed
        // request; a failure shows nothing and reports nothing.
        if (task.isSuccessful() && reviewEligibility.shouldShowRating(activity.getApplicationContext())) {

            ReviewInfo reviewInfo = task.getResult();
            HomeAct.launchReviewFlow(activity, reviewInfo, reviewManager, reviewEligibility);
        }
    }
}
