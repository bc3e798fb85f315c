package app.chat;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;

import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.IndentedCodeBlock;

public final class LifecycleObserverBinder extends AbstractMarkwonPlugin {
	public final int kind;

	public final ChatActivityCallbacks owner;

	/**
	 * Kind 0 registers the pair of observers built with 0, and any other kind the pair built with
	 * 1. Each observer is added to the lifecycle in the order shown.
	 */
	@Override
	public final void configureSpansFactory(MarkwonSpansFactory.Builder paramb0_2) {
		int delivery = this.kind;
		ChatActivityCallbacks chatActivityCallbacks = this.owner;
		switch (delivery) {
		case 0:
			paramb0_2.appendFactory(FencedCodeBlock.class, new ProviderFactory(this, chatActivityCallbacks, 0));
			paramb0_2.appendFactory(FencedCodeBlock.class, new DrawableProvider(0));
			paramb0_2.appendFactory(IndentedCodeBlock.class, new ProviderFactory(this, chatActivityCallbacks, 0));
			paramb0_2.appendFactory(IndentedCodeBlock.class, new DrawableProvider(0));
			return;
		default:
			paramb0_2.appendFactory(FencedCodeBlock.class, new ProviderFactory(this, chatActivityCallbacks, 1));
			paramb0_2.appendFactory(FencedCodeBlock.class, new DrawableProvider(1));
			paramb0_2.appendFactory(IndentedCodeBlock.class, new ProviderFactory(this, chatActivityCallbacks, 1));
			paramb0_2.appendFactory(IndentedCodeBlock.class, new DrawableProvider(1));
			return;
		} 
	}

    public LifecycleObserverBinder(ChatActivityCallbacks chatActivityCallbacks, int delivery) {
			this.kind = delivery;
      this.owner = chatActivityCallbacks;
		}
}
