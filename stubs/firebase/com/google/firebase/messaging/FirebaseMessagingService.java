package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Messaging's FirebaseMessagingService (Firebase Messaging is not served
 * here). Only the callbacks the app overrides; nothing connects to Firebase. The host (a test)
 * delivers a message or a new token by calling {@link #onMessageReceived} or {@link #onNewToken}.
 */
public class FirebaseMessagingService extends Service {

    /** A push message arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The server deleted pending messages. */
    public void onDeletedMessages() {
    }

    /** The registration token changed. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This stub binds nothing. The library's service returns a binder.
        return null;
    }
}
