/*
 * On click, offers a chooser for sharing a plain-text recommendation of the app, with the app name
 * as the subject and inserted into the recommendation text.
 */
package pl.beltavia.chatai;

import android.annotation.SuppressLint;
import android.content.Intent;

import androidx.preference.Preference;


public final class ShareAppClickListener implements Preference.OnPreferenceClickListener {
    public ShareAppClickListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    public final SettingsActivity.SettingsFragment settings;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        @SuppressLint("IntentReset")
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, settings.getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, settings.getResources().getString(R.string.recommend_app, settings.getString(R.string.app_name)));
        shareIntent.setType("text/plain");
        settings.startActivity(Intent.createChooser(shareIntent, settings.getString(R.string.share)));
        // Returning false reports the click as not handled, so the preference still goes on with
        // its own default click handling.
        return false;
    }
}
