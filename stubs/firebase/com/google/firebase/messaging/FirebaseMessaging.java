package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Messaging's FirebaseMessaging (Firebase Messaging is not served here).
 * getToken() answers with a completed play-services Task holding this installation's registration
 * token; the stand-in makes the token itself (a random id, the same for the life of the process).
 */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    /**
     * This gives a new token on each process start. The library keeps one token across restarts
     * until it is rotated or deleted.
     */
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
