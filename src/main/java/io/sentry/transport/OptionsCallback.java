package io.sentry.transport;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroidOptions;

/**
 * The app's Sentry options (ChatApp.onCreate). No DSN is configured for this build: an empty DSN
 * keeps Sentry disabled, so nothing is sent.
 */
public final class OptionsCallback implements Sentry.OptionsConfiguration<SentryAndroidOptions> {
    public final int kind;

    public OptionsCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void configure(SentryAndroidOptions options) {
        // Sentry calls this during init, before any event is captured, so the empty DSN applies
        // from the start.
        options.setDsn("");
    }
}
