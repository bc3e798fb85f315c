package analytics;

/**
 * Sets the analytics user id on the client's log thread.
 */
public final class UserIdTask implements Runnable {
    public final AnalyticsClient client;
    public final Object owner;
    public final String userId;

    /**
     * Hand it to AnalyticsClient.runAsync so setUserId runs on the log thread.
     */
    public UserIdTask(AnalyticsClient client, Object owner, String userId) {
        this.client = client;
        this.owner = owner;
        this.userId = userId;
    }

    @Override
    public void run() {
        client.setUserId(userId);
    }
}
