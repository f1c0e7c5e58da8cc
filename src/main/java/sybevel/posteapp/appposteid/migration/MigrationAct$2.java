/*
 * Interrupt handler of MigrationAct's generic error dialog: it clears all cookies, opens LoginAct
 * and finishes the activity, so the user drops the migration and logs in again.
 */
package sybevel.posteapp.appposteid.migration;

import android.content.DialogInterface;
import android.content.Intent;

import sybevel.posteapp.appposteid.loginout.LoginAct;
import app.network.SharedCookieJar;

final class MigrationAct$2 implements DialogInterface.OnClickListener {

   final MigrationAct activity;

   MigrationAct$2(MigrationAct activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      SharedCookieJar.getInstance().clear();
      Intent resultIntent = new Intent(this.activity, LoginAct.class);
      this.activity.startActivity(resultIntent);
      this.activity.finish();
   }
}
