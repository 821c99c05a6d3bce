/*
 * Subclasses FirebaseMessagingService to receive push messages, but its handler ignores every
 * message it receives.
 */
package dbm.xavier.dbm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class NotificationService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
