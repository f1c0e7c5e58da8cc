// Stand-in for the in-app review service of the Play Store app (host app): under Robolectric there
// is no store to bind to, so the served Play Core library's request would never complete. This
// shadow of the real ReviewManagerFactory hands the app the library's own FakeReviewManager, which
// answers as the store does (a review flow that opens and completes), and counts the flows launched.
package host.playstore;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {

    /** Review flows the app launched. */
    public static volatile int launched;

    @Implementation
    protected static ReviewManager create(Context context) {
        return new FakeReviewManager(context) {
            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                launched++;
                return super.launchReviewFlow(activity, reviewInfo);
            }
        };
    }

    @Resetter
    public static void reset() {
        launched = 0;
    }
}
