package app.face.detect;

import android.app.Activity;
import android.view.View;

/**
 * Each click passes the stored activity and permissions, with the fixed value 2, to a_2.a.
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
    c.g.a.a_2.a(this.activity, this.permissions, 2);
  }
}
