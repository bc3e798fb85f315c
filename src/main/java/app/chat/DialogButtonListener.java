package app.chat;

import android.content.DialogInterface;

/**
 * Custom listener for dialog button clicks
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final IndexListener listener;
    public final int value;

    /**
     * Constructor for the button listener
     *
     * @param listener The listener notified on click
     * @param value The index passed to the listener
     * @param kind Selects the branch taken on click
     */
    public DialogButtonListener(ChatActivityCallbacks listener, int value, int kind) {

        this.kind = kind;
        // The listener must also be an IndexListener, since it is stored in a field of that type.
        this.listener = listener;
        this.value = value;
    }

    /**
     * Handles dialog button click event
     *
     * @param dialog Dialog
     * @param which Clicked button
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The fixed value is forwarded, not the clicked button. Both branches do the same, and a
        // null listener ignores the click.
        switch(kind) {

            case 0 -> {

                if(listener != null)
                    listener.onIndexSelected(value);
            }
            default -> {

                if(listener != null)
                    listener.onIndexSelected(value);
            }
        }
    }
}
