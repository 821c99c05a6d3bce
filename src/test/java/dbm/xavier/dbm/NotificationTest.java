/*
 * Checks that starting the reader subscribes to the allDevices topic. It also checks that the
 * manifest routes each of the two Firebase actions to exactly one of the app's services.
 */
package dbm.xavier.dbm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends AppHarness {

    @Test
    public void readerSubscribesAndManifestRoutesFirebaseActions() throws Exception {
        // The messaging instance is shared across the process, so its topics are cleared and only
        // this reader's subscription counts.
        FirebaseMessaging.getInstance().topics.clear();
        startReader("0/4");
        assertTrue(FirebaseMessaging.getInstance().topics.contains("allDevices"));

        assertEquals(FirebaseService.class.getName(), serviceFor("com.google.firebase.INSTANCE_ID_EVENT"));
        assertEquals(NotificationService.class.getName(), serviceFor("com.google.firebase.MESSAGING_EVENT"));
    }

    private static String serviceFor(String action) {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(action).setPackage("dbm.xavier.dbm"), 0);
        assertEquals(1, found.size());
        return found.get(0).serviceInfo.name;
    }
}
