/*
 * Markwon plugin whose kind chooses which variant of ProviderFactory and DrawableProvider is
 * attached to fenced and indented code blocks; owner is handed to every ProviderFactory it
 * creates.
 */
package app.chat;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;

import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.IndentedCodeBlock;

/**
 * Markwon plugin for code blocks: fenced and indented blocks get a span that copies the block's text
 * through owner when tapped (ProviderFactory) and a bullet image span (DrawableProvider).
 */
public final class LifecycleObserverBinder extends AbstractMarkwonPlugin {
	/**
	 * 0 selects variant 0; every other value falls to default and selects variant 1.
	 */
	public final int kind;

	public final ChatActivityCallbacks owner;

	@Override
	public final void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
		int delivery = this.kind;
		ChatActivityCallbacks chatActivityCallbacks = this.owner;
		switch (delivery) {
		case 0:
			// appendFactory adds to the factories already registered for a node type rather than
			// replacing them, so each block gets both spans.
			builder.appendFactory(FencedCodeBlock.class, new ProviderFactory(this, chatActivityCallbacks, 0));
			builder.appendFactory(FencedCodeBlock.class, new DrawableProvider(0));
			builder.appendFactory(IndentedCodeBlock.class, new ProviderFactory(this, chatActivityCallbacks, 0));
			builder.appendFactory(IndentedCodeBlock.class, new DrawableProvider(0));
			return;
		default:
			builder.appendFactory(FencedCodeBlock.class, new ProviderFactory(this, chatActivityCallbacks, 1));
			builder.appendFactory(FencedCodeBlock.class, new DrawableProvider(1));
			builder.appendFactory(IndentedCodeBlock.class, new ProviderFactory(this, chatActivityCallbacks, 1));
			builder.appendFactory(IndentedCodeBlock.class, new DrawableProvider(1));
			return;
		} 
	}

    /**
     * The constructor only stores its arguments; the factories are created when Markwon calls
     * configureSpansFactory.
     */
    public LifecycleObserverBinder(ChatActivityCallbacks chatActivityCallbacks, int delivery) {
			this.kind = delivery;
      this.owner = chatActivityCallbacks;
		}
}
