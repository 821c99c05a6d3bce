// Stand-in for Firebase's RemoteMessage: the code reads none of its members.
package com.google.firebase.messaging;

public class RemoteMessage {
}
