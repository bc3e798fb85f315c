/*
 * Sends the app's debug log by email. On click it first logs the app version, device, system and
 * account details. It then has the log executor export the log database to a text file in the
 * cache directory, waits for that, and tries to zip the file; the zip becomes the attachment only
 * if zipping succeeds. The attachment goes out through a FileProvider content URI together with a
 * prefilled subject and signature, and the user picks the mail app from a chooser.
 */
package pl.beltavia.chatai;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.preference.Preference;

import app.chat.UsageState;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import pl.beltavia.chatai.log.LogDatabase;


import util.DateUtils;

public final class SendLogClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settings;

    public SendLogClickListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @SuppressLint("IntentReset")
    @Override
    public boolean onPreferenceClick(Preference preference) {
        UsageState state = ChatApp.instance.state;
        LogDatabase.log("SettingsFragment", Log.DEBUG, "EXPORTING LOG: 1.3.1 (39)");
        LogDatabase.log("SettingsFragment", Log.DEBUG, "MANUFACTURER: " + Build.MANUFACTURER);
        LogDatabase.log("SettingsFragment", Log.DEBUG, "MODEL: " + Build.MODEL);
        LogDatabase.log("SettingsFragment", Log.DEBUG, "RELEASE: " + Build.VERSION.RELEASE);
        LogDatabase.log("SettingsFragment", Log.DEBUG, "SDK_INT: " + Build.VERSION.SDK_INT);
        LogDatabase.log("SettingsFragment", Log.DEBUG, "User ID: " + state.userId);
        LogDatabase.log("SettingsFragment", Log.DEBUG, "Hardware ID: " + state.hardwareId);
        LogDatabase.log("SettingsFragment", Log.DEBUG, "Trial: ".concat(state.isTrial() ? "yes" : "no"));
        LogDatabase.log("SettingsFragment", Log.DEBUG, "Freemium: ".concat(state.hasFreemiumPlan() ? "yes" : "no"));
        LogDatabase.log("SettingsFragment", Log.DEBUG,
                "Premium: " + (state.isPremium() ? "yes" : "no") + " ( " + DateUtils.format(state.premiumExpire) + ")");
        Context context = settings.requireContext();
        File logFile = new File(context.getCacheDir(), "log.txt");
        String logPath = logFile.getAbsolutePath();
        LogDatabase database = LogDatabase.getInstance(context);
        // write the log to the text file on the log executor and wait for it
        Future<?> future = LogDatabase.executor.submit(() -> database.exportToFile(logPath));
        try {
            // Blocks the click handler until the export task ends; any exception or interruption
            // from get is swallowed and the code goes on to zip whatever file exists.
            future.get();
        } catch (Exception e) {
        }
        // The plain text file stays the attachment unless zipping below completes without an
        // IOException.
        String attachmentPath = logPath;
        File zipFile = new File(context.getCacheDir(), "log.zip");
        try {
            LogDatabase.zip(new String[]{logPath}, zipFile.getAbsolutePath());
            // The text file is deleted only after the zip is written, so when zipping fails the
            // unzipped file is still there to attach.
            logFile.delete();
            attachmentPath = zipFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            LogDatabase.log("LogDatabase", Log.ERROR, "Zip failed");
        }
        // try to open an email application with the log file as attachment
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT,
                settings.getResources().getString(R.string.email_subject, settings.getString(R.string.app_name)));
        String tail = "\r\n\r\n--\r\n" +
                settings.getResources().getString(R.string.sent_from, settings.getString(R.string.app_name), "1.3.1 (39)\r\n");
        tail += settings.getString(R.string.device) + ": " + Build.MANUFACTURER;
        tail += " " + Build.MODEL + "\r\n";
        tail += settings.getString(R.string.system) + ": Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
        // The line ends with the user ID and two flags, premium then trial, each 1 or 0; a premium
        // user who is not on trial gets "<userId>.1.0".
        tail += " " + ChatApp.instance.state.userId + "." + (ChatApp.instance.state.isPremium() ? "1" : "0") + "." + (ChatApp.instance.state.isTrial() ? "1" : "0");
        tail += "\r\n\r\n";
        intent.putExtra(Intent.EXTRA_TEXT, tail);
        // Without this grant the chosen app could not read the attachment through its content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The authority must match a FileProvider declared for the app and the file must lie in a
        // path that provider exposes, otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(settings.requireContext(), "pl.beltavia.chatai.provider", new File(attachmentPath));
        // A wildcard type fits both possible attachments, the zip or the plain text file.
        String type = "*/*";
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(type);
        settings.startActivity(Intent.createChooser(intent, settings.getString(R.string.send_message)));
        return true;
    }
}
