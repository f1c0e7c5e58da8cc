/*
 * Handles the reply to the migration call that MigrationAct.startQuaterenMigration enqueues. A 200
 * reply with command result "0" and a non-null body saves the login state and opens enrollment
 * with the register token. A different command result passes the server reason to showLoginError.
 * Every other outcome, including a network failure, shows the generic error.
 */
package sybevel.posteapp.appposteid.migration;

import sybevel.posteapp.appposteid.models.arcotmigration.QuaterenMigrationBody;
import sybevel.posteapp.appposteid.models.arcotmigration.QuaterenMigrationRes;
import app.network.AuthCallback;

import retrofit2.Call;
import retrofit2.Response;

final class MigrationAct$1 extends AuthCallback<QuaterenMigrationRes> {

   final MigrationAct activity;

   /**
    * progressHost goes to the base AuthCallback; MigrationAct passes itself for both arguments.
    */
   MigrationAct$1(MigrationAct activity, app.auth.AuthCallback progressHost) {
      super(progressHost);
      this.activity = activity;
   }

   @Override
   public final void handleResponse(Call<QuaterenMigrationRes> call, Response<QuaterenMigrationRes> response) {
      // Any branch that clears isOk ends in a single generic error below.
      boolean isOk = true;
      if(response.code() == 200) {
         if("0".equalsIgnoreCase(response.body().getResponseHeaderJODCommand().getCommandResult())) {
            QuaterenMigrationRes migrationRes = response.body();
            if(migrationRes != null) {
               QuaterenMigrationBody quaterenMigrationBody = migrationRes.getBody();
               if(quaterenMigrationBody != null) {
                  // The state is saved first because openEnrollment finishes the activity.
                  this.activity.saveLoginState();
                  this.activity.openEnrollment(quaterenMigrationBody.getRegisterToken());
               } else {
                  isOk = false;
               }
            } else {
               isOk = false;
            }
         } else {
            // the server reason selects which error is shown
            this.activity.showLoginError(response.body().getResponseHeaderJODCommand().getCommandResultReason());
         }
      } else {
         isOk = false;
      }

      if(!isOk) {
         this.activity.showLoginError(null);
      }

   }

   @Override
   public final void handleFailure(Call<QuaterenMigrationRes> call, Throwable t) {
      // A call that never got a reply gets the same generic dialog as a bad reply.
      this.activity.showLoginError(null);
   }
}
