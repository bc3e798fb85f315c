package pl.beltavia.chatai.log;

/**
 * A row of the logs table. id 0 means not yet inserted.
 */
public final class LogEntry {
    /**
     * Not final and not set by the constructor, so it stays 0 until assigned.
     */
    public long id;
    public final long timestamp;
    public final int level;
    public final String tag;
    public final String message;

    public LogEntry(long timestamp, int level, String tag, String message) {
        this.timestamp = timestamp;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }
}
