package de.pelrivo.webapp.library.start;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Google Play review service for the start, where the Play Store is absent: the app gets play-core's own
 * stand-in, FakeReviewManager, and the steps of the review flow it runs are kept in {@link #FLOW}.
 */
@Implements(ReviewManagerFactory.class)
public class ReviewHostShadow {
    public static final List<String> FLOW = new CopyOnWriteArrayList<>();

    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context) {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                FLOW.add("requested");
                return super.requestReviewFlow();
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                FLOW.add("launched and finished");
                return super.launchReviewFlow(activity, info);
            }
        };
    }
}
