package sybevel.posteapp.appposteid.migration;

import android.content.DialogInterface;

/**
 * Retry after QUATEREN-3: reopens the old-code form so the user can enter it again.
 */
final class MigrationAct$4 implements DialogInterface.OnClickListener {

   final MigrationAct activity;

   MigrationAct$4(MigrationAct activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
      this.activity.showPidInsertFragment();
   }
}
