package app.chat;

import android.content.DialogInterface;

/**
 * Custom click listener for dialog buttons
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int index;
    public final IndexListener listener;

    /**
     * Constructor for the click listener
     *
     * @param listener The index selection listener
     * @param kind Selects the branch taken on click
     */
    public DialogClickListener(IndexListener listener, int kind) {

        this.index = kind;
        this.listener = listener;
    }

    /**
     * Handles dialog button click event
     *
     * @param dialog Dialog
     * @param position Selected item position
     */
    @Override
    public void onClick(DialogInterface dialog, int position) {

        // Both branches forward the clicked position unchanged. The kind only picks the branch.
        // With a null listener the click is ignored.
        switch(index) {

            case 0 -> {

                if(listener != null)
                    listener.onIndexSelected(position);
            }
            default -> {

                if(listener != null)
                    listener.onIndexSelected(position);
            }
        }
    }
}
