package bus;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus: EventBus's default instance, the one ChatActivity registers on too.
 */
public final class EventBusProvider {

    private EventBusProvider() {
    }

    /**
     * Every call returns the same process-wide instance, so posts reach every subscriber
     * registered on it.
     */
    public static EventBus getDefault() {
        return EventBus.getDefault();
    }
}
