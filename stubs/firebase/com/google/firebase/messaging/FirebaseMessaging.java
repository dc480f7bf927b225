// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's push service cannot be
// reached here), compiled ahead of the real class on the test/run classpath. It hands out one
// token per process, and only once FirebaseApp.initializeApp has been called.
package com.google.firebase.messaging;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = "device-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        if (FirebaseApp.getApps((Context) null).isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Completes at once with a local token; Firebase asks its server.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
