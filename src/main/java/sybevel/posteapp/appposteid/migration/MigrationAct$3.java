/*
 * Retry handler of the generic error dialog; its empty body leaves only the dialog's own
 * dismissal, so the current screen stays as it is.
 */
package sybevel.posteapp.appposteid.migration;

import android.content.DialogInterface;

final class MigrationAct$3 implements DialogInterface.OnClickListener {

   final MigrationAct activity;

   MigrationAct$3(MigrationAct activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int id) {
   }
}
