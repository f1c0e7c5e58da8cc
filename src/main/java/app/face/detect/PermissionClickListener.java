package app.face.detect;

import android.app.Activity;
import android.view.View;

import androidx.core.app.ActivityCompat;

/**
 * Each click passes the stored activity and permissions, with the fixed request code 2, to ActivityCompat.requestPermissions.
 */
public class PermissionClickListener implements View.OnClickListener {

  public final Activity activity;
  public final String[] permissions;

  public PermissionClickListener(Activity activity, String[] permissions) {
    this.activity = activity;
    this.permissions = permissions;
  }

  @Override
  public void onClick(View v) {
    ActivityCompat.requestPermissions(this.activity, this.permissions, 2);
  }
}
