package app.chat;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

import pl.beltavia.chatai.ChatApp;
import pl.beltavia.chatai.R;

/**
 * Factory class for creating drawables in markdown rendering
 */
public final class DrawableProvider implements SpanFactory {

    public final int kind;

    /**
     * Constructor for the drawable provider
     *
     * @param kind The kind of drawable to create
     */
    public DrawableProvider(int kind) {

        this.kind = kind;
    }

    /**
     * Creates a drawable based on the factory's kind
     *
     * @param p1 Render settings
     * @param p2 Render properties
     * @return A drawable appropriate for the specified kind
     */
    @Override
    public final Object getSpans(MarkwonConfiguration p1, RenderProps p2) {

        // Every kind yields the same bullet span. The drawable is fetched again on each call.
        switch(kind) {

            case 0:
                // Create an image bullet drawable
                return new ImageBulletSpan(ChatApp.getAppContext().getDrawable(R.drawable.ic_bullet));
        }

        return new ImageBulletSpan(ChatApp.getAppContext().getDrawable(R.drawable.ic_bullet));
    }
}
