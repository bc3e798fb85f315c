package app.chat;

import androidx.lifecycle.b0_2;

/**
 * Factory that wraps an action of the given source in a CopyableSpan
 */
public final class ProviderFactory implements l5.n_2 {

    public final int kind;
    public final l5.a_2 source;
    public final ChatActivityCallbacks factory;

    /**
     * Constructor for the factory
     *
     * @param source The source object
     * @param factory The ChatActivityCallbacks factory
     * @param kind Selects which action is created
     */
    public ProviderFactory(l5.a_2 source, ChatActivityCallbacks factory, int kind) {

        this.kind = kind;
        this.source = source;
        this.factory = factory;
    }

    /**
     * Creates a span based on the factory's kind
     *
     * @param p1 Render settings
     * @param p2 Render properties
     * @return A CopyableSpan with the appropriate callback
     */
    @Override
    public final Object a(l5.c_2 p1, b0_2 p2) {

        // Kind 0 builds a PurchaseHandler with mode 0, and any other kind uses mode 1. The source
        // must be a LifecycleObserverBinder, or the cast throws ClassCastException.
        switch(kind) {

            case 0 -> {

                LifecycleObserverBinder lo = (LifecycleObserverBinder) source;
                return new CopyableSpan(new PurchaseHandler(lo, 0, factory));
            }
            default -> {

                LifecycleObserverBinder lo = (LifecycleObserverBinder) source;
                return new CopyableSpan(new PurchaseHandler(lo, 1, factory));
            }
        }
    }
}
