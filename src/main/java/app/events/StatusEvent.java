package app.events;

/**
 * The status event: usage or plan changed (3), the app came to the foreground (3) or went to the
 * background (2). The chat screen refreshes its status line on it.
 */
public final class StatusEvent {
    /**
     * Final, so a posted event keeps the kind it was created with.
     */
    public final int kind;

    public StatusEvent(int kind) {
        this.kind = kind;
    }
}
