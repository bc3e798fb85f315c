package analytics;

/**
 * Holder of the app's one analytics client.
 */
public final class Analytics {

    private static AnalyticsClient instance;

    private Analytics() {
    }

    /**
     * Created on the first call. Synchronized, so concurrent first calls share one client.
     */
    public static synchronized AnalyticsClient getInstance() {
        if (instance == null) {
            instance = new AnalyticsClient();
        }
        return instance;
    }
}
