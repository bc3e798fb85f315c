package app.chat;

/**
 * Plain holder of usage flags with no behaviour of its own.
 */
public final class UsageFlags {
    public boolean enabled;
    public boolean visible;
    public boolean pending;
    public boolean loaded;
    public boolean changed;
}
