package sybevel.posteapp.appposteid.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import app.support.AppUtils;

public class PosteIdFireBaseInstanceIdService extends FirebaseInstanceIdService {
    public static final String TAG = PosteIdFireBaseInstanceIdService.class.getSimpleName();

    /**
     * Firebase calls this whenever the instance token changes. Each new token is saved through
     * AppUtils.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        String message = "Refreshed token: " + refreshedToken;

        AppUtils.updateNotificationToken(getApplicationContext(), refreshedToken);
    }


}
