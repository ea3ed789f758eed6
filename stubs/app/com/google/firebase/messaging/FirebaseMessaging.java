/*
 * Stand-in for Firebase Cloud Messaging's topic subscriptions, which need Google's push servers:
 * it logs each subscription; no push host here delivers a topic's messages.
 */
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs, unlike Firebase, which registers the subscription with its servers.
     */
    public void subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "Suscrito al tema " + topic);
    }
}
