package analytics;

import android.content.Context;

import com.amplitude.api.AmplitudeClient;

import org.json.JSONObject;

/**
 * The Amplitude client of the app. The app's Amplitude API key is not part of this build, so
 * init() leaves the client uninitialised and every call (logEvent, setDeviceInfo, checkReady...)
 * is a no-op, as Amplitude makes it for an uninitialised client.
 */
public final class AnalyticsClient extends AmplitudeClient {

    /** The app's Amplitude API key; this build has none (null). */
    public static String apiKey;

    /** Set once ForegroundTracker is registered. */
    public boolean foregroundTrackingEnabled;

    /** Initialises Amplitude when an API key is set. */
    public void init(Context context) {
        // Without a key initialize is never called, so the client stays uninitialised.
        if (apiKey != null) {
            initialize(context, apiKey);
        }
    }

    /** The device's properties (hardware id, language, country, install referrer) for its events. */
    public void setDeviceInfo(JSONObject properties) {
        setUserProperties(properties);
    }

    /** True when the client has its context and API key; otherwise logs that methodName cannot run. */
    public boolean checkReady(String methodName) {
        // Stays false until init has run with a key, so callers can skip work that would be
        // dropped.
        return contextAndApiKeySet(methodName);
    }

    /** Runs the task on the client's log thread. */
    public void runAsync(Runnable task) {
        runOnLogThread(task);
    }
}
