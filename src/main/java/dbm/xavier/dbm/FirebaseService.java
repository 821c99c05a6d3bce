/*
 * Firebase instance-ID service that requests the current token on each refresh, without storing or
 * sending it.
 */
package dbm.xavier.dbm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseService extends FirebaseInstanceIdService
{
    public FirebaseService()
    {}

    @Override
    public void onTokenRefresh()
    {
        FirebaseInstanceId.getInstance().getToken();
    }
}
