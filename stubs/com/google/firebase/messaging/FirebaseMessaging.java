// Stand-in for Firebase's FirebaseMessaging: registration hands out a token, kept until it is deleted.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /**
     * The token is kept only in memory here, so a restart brings a new one, unlike Firebase, which
     * stores it.
     */
    private String token;
    private boolean autoInitEnabled = true;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = "fcm-" + UUID.randomUUID();
        }
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setResult(token);
        return source.getTask();
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
