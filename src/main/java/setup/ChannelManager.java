package setup;

/**
 * Step before the reminder channel is created. The caller already checks for Android O, so
 * nothing is left to prepare.
 */
public final class ChannelManager {
    private ChannelManager() {
    }

    /**
     * Does nothing; calling it has no effect on the channel.
     */
    public static void prepare() {
    }
}
