package io.sentry;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

import app.chat.IndexListener;

/**
 * The app's dialog helpers: one progress dialog at a time, and a one-button alert.
 */
public final class DialogHelper {
    /**
     * Holds the shown dialog, and through it its activity, until hideProgress clears it.
     */
    private static ProgressDialog progressDialog;

    private DialogHelper() {
    }

    /**
     * Shows an indeterminate progress dialog over the activity; a dialog still shown is replaced.
     */
    public static void showProgress(Activity activity) {
        hideProgress();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        // Not cancelable, so back or an outside tap cannot close it; only hideProgress does.
        dialog.setCancelable(false);
        dialog.show();
        progressDialog = dialog;
    }

    /**
     * Dismisses the progress dialog, if one is shown.
     */
    public static void hideProgress() {
        ProgressDialog dialog = progressDialog;
        // Cleared before the dismiss, so a failed dismiss still leaves no stale dialog behind.
        progressDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone with the activity
            }
        }
    }

    /**
     * Shows a message with one button; the button passes its index to the listener (which may be null).
     */
    public static void showAlert(Activity activity, String message, IndexListener listener, int buttonRes) {
        // A dialog over a finishing activity fails on its window token, so the alert is dropped
        // instead.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonRes, (dialog, which) -> {
                    if (listener != null) {
                        // which is DialogInterface.BUTTON_POSITIVE, -1, not a list position.
                        listener.onIndexSelected(which);
                    }
                })
                .show();
    }
}
