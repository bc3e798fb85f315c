package app.chat;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

import pl.beltavia.chatai.log.LogDatabase;
import prefs.Prefs;
import util.DateUtils;

/**
 * Completion of the weekly in-app review request: on success the review flow is shown and the time of this
 * request is stored as last_review_request (lastRequest is the previous one).
 */
public final class ReviewRequestListener implements OnCompleteListener<ReviewInfo> {
    public final ReviewManager manager;
    public final Activity activity;
    public final long lastRequest;

    public ReviewRequestListener(ReviewManager manager, Activity activity, long lastRequest) {
        this.manager = manager;
        this.activity = activity;
        this.lastRequest = lastRequest;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        // A failed request only logs, and last_review_request stays unchanged.
        if (!task.isSuccessful()) {
            LogDatabase.log("ChatActivity", Log.ERROR, "requestReviewFlow failed: " + task.getException());
            return;
        }
        LogDatabase.log("ChatActivity", Log.DEBUG, "launchReviewFlow, previous request: " + lastRequest);
        manager.launchReviewFlow(activity, task.getResult());
        // The time is stored right after launchReviewFlow is called, without waiting for its task
        // to complete or for the flow to be shown.
        Prefs.prefs().edit().putLong("last_review_request", DateUtils.getCurrentTime()).apply();
    }
}
