package app.chat;

public final class LifecycleObserverBinder extends l5.a_2 {
	public final int kind;

	public final ChatActivityCallbacks owner;

	/**
	 * Kind 0 registers the pair of observers built with 0, and any other kind the pair built with
	 * 1. Each observer is added to the lifecycle in the order shown.
	 */
	@Override
	public final void f(androidx.lifecycle.b0_2 paramb0_2) {
		int delivery = this.kind;
		ChatActivityCallbacks chatActivityCallbacks = this.owner;
		switch (delivery) {
		case 0:
			paramb0_2.a(new LifecycleEventHandler(this, chatActivityCallbacks, 0));
			paramb0_2.a(new LifecycleLogger(0));
			return;
		default:
			paramb0_2.a(new LifecycleEventHandler(this, chatActivityCallbacks, 1));
			paramb0_2.a(new LifecycleLogger(1));
			return;
		} 
	}

    public LifecycleObserverBinder(ChatActivityCallbacks chatActivityCallbacks, int delivery) {
			this.kind = delivery;
      this.owner = chatActivityCallbacks;
		}
}
