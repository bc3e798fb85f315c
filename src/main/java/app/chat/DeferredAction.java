package app.chat;

/**
 * DeferredAction is a Runnable that performs an action on a BillingConnectionListener.
 */
public final class DeferredAction implements Runnable {

    public final int i;
    public final BillingConnectionListener target;

    /**
     * Constructs a DeferredAction.
     *
     * @param target BillingConnectionListener
     * @param index int action kind index.
     */
    public DeferredAction(BillingConnectionListener target, int index) {

        this.i = index;
        this.target = target;
    }

    /**
     * Executes the action.
     *
     * - index `0` calls onConnected()
     * - any other index calls onDisconnected()
     */
    @Override
    public final void run() {

        // Only 0 starts the connection. Every other value, including negatives, calls
        // onDisconnected.
        switch(i) {

            case 0 -> {

                target.onConnected();
            }
            default -> {

                target.onDisconnected();
            }
        }
    }
}
