package pl.beltavia.chatai;

import android.annotation.SuppressLint;
import android.content.Intent;

import androidx.preference.Preference;

import u0.n_2;

/**
 * Opens a chooser to share a plain-text recommendation of the app.
 */
public final class ShareAppClickListener implements n_2 {
    public ShareAppClickListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    public final SettingsActivity.SettingsFragment settings;

    @Override
    public boolean a(Preference preference) {
        @SuppressLint("IntentReset")
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, settings.s(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, settings.p().getString(R.string.recommend_app, settings.s(R.string.app_name)));
        shareIntent.setType("text/plain");
        settings.U(Intent.createChooser(shareIntent, settings.s(R.string.share)));
        // Returning false leaves the preference's own click handling in place.
        return false;
    }
}
