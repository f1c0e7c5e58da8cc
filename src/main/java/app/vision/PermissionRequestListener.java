package app.vision;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

/**
 * Listener the activity uses to request permissions from the user.
 *
 */
public class PermissionRequestListener implements View.OnClickListener {
    
    public final Activity activity;
    public final String[] permissions;

    /**
     * Constructor.
     * @param activity the activity requesting the permissions
     * @param permissions the permissions to request
     */
    public PermissionRequestListener(final Activity activity, final String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * Whenever the user clicks on the view, requests the permissions.
     * @param view the clicked view
     */
    @Override
    public void onClick(final View view) {
        // The activity and the array are the ones given to the constructor, not copies. The value
        // 2 is passed unchanged on every click.
        ActivityCompat.requestPermissions(this.activity, permissions, 2);
    }
}
