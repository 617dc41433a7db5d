// Stands in for Firebase Instance ID (support-library era; com.google.firebase.iid.FirebaseInstanceId).
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Gives this app instance a push token "fcm-<random UUID>", made once per process.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = "fcm-" + UUID.randomUUID();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
