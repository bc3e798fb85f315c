package analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Foreground tracking of the analytics client: a resumed activity continues or starts the
 * session, a paused one uploads the events logged so far.
 */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public final AnalyticsClient client;

    public ForegroundTracker(AnalyticsClient client) {
        this.client = client;
        // Constructing a tracker sets the flag, whether or not it is then registered.
        client.foregroundTrackingEnabled = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs on every resume. The timestamp decides whether the previous session goes on.
        client.startNewSessionIfNeeded(System.currentTimeMillis());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Every pause uploads, so moving between the app's own activities also triggers an upload.
        client.uploadEvents();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
