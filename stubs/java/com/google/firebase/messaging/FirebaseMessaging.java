// Stand-in for Firebase Cloud Messaging (not served): a random token, made once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * Random per process, unlike FCM, whose token persists across launches.
     */
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        return new Task<String>() {
            public String getResult() { return TOKEN; }
            public boolean isSuccessful() { return true; }
        };
    }
}
