// Stand-in for Firebase's FirebaseMessaging: talks to no server; subscribed topics are kept in a set.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    public final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
