/*
 * Click listener that asks the system for the stored permissions on behalf of the activity with
 * request code 3; the answer reaches the activity's onRequestPermissionsResult with that code.
 */
package app.videocapture;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

/**
 * Requests the given permissions when clicked.
 */
public class PermissionRequestListener implements View.OnClickListener {

  public final Activity activity;
  public final String[] permissions;

  public PermissionRequestListener(Activity activity, String[] permissions) {
    this.activity = activity;
    this.permissions = permissions;
  }

  @Override
  public void onClick(View view) {
    // 3 is the permission request code
    ActivityCompat.requestPermissions(activity, permissions, 3);
  }
}
