/*
 * Stand-in for Firebase's instance id, which needs Google's push servers:
 * the push token is made once for the instance.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Never null here, unlike Firebase, where getToken gives null until a token is made.
        return token;
    }
}
