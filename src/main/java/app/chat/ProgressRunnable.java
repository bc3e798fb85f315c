package app.chat;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.beltavia.chatai.IntroActivity;

/**
 * Shows the intro screen's progress bar and "connecting" text once the fade-in is over, unless
 * the main screen has already been opened.
 */
public final class ProgressRunnable implements Runnable {
    public final IntroActivity activity;
    public final ProgressBar progressBar;
    public final TextView connectingTextView;

    public ProgressRunnable(IntroActivity activity, ProgressBar progressBar, TextView connectingTextView) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.connectingTextView = connectingTextView;
    }

    /**
     * launched is read when the runnable fires, not when it is posted, so a main screen opened in
     * the meantime keeps the progress views hidden.
     */
    @Override
    public void run() {
        if (!activity.launched) {
            progressBar.setVisibility(View.VISIBLE);
            connectingTextView.setVisibility(View.VISIBLE);
        }
    }
}
