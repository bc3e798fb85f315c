package app.chat;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

/**
 * Factory that wraps an action of the given source in a CopyableSpan
 */
public final class ProviderFactory implements SpanFactory {

    public final int kind;
    public final AbstractMarkwonPlugin source;
    public final ChatActivityCallbacks factory;

    /**
     * Constructor for the factory
     *
     * @param source The source object
     * @param factory The ChatActivityCallbacks factory
     * @param kind Selects which action is created
     */
    public ProviderFactory(AbstractMarkwonPlugin source, ChatActivityCallbacks factory, int kind) {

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
    public final Object getSpans(MarkwonConfiguration p1, RenderProps p2) {

        // Kind 0 builds a PurchaseHandler with mode 0, and any other kind uses mode 1. The source
        // must be a LifecycleObserverBinder, or the cast throws ClassCastException.
        switch(kind) {

            case 0 -> {

                LifecycleObserverBinder lo = (LifecycleObserverBinder) source;
                return new CopyableSpan(new MultiListener(lo, 0, factory));
            }
            default -> {

                LifecycleObserverBinder lo = (LifecycleObserverBinder) source;
                return new CopyableSpan(new MultiListener(lo, 1, factory));
            }
        }
    }
}
