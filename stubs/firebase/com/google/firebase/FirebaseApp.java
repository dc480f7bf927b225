// Stand-in for Firebase's FirebaseApp (Google's push service cannot be reached here), compiled
// ahead of the real class on the test/run classpath. It has no app until a caller's own
// initializeApp, as on a device without Firebase configuration.
package com.google.firebase;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    /**
     * Never null here, unlike Firebase without configuration resources.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (apps.isEmpty()) {
            apps.add(new FirebaseApp());
        }
        return apps.get(0);
    }

    public void delete() {
        synchronized (FirebaseApp.class) {
            apps.remove(this);
        }
    }
}
