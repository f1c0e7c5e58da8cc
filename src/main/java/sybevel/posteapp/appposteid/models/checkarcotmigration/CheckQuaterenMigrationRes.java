/*
 * Reply to the Quateren migration check: it inherits the common reply fields from BaseJODResponse
 * and adds the body object, which stays null when the reply has no body key.
 */
package sybevel.posteapp.appposteid.models.checkarcotmigration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

public class CheckQuaterenMigrationRes extends BaseJODResponse {
    @Expose
    @SerializedName("body")
    public CheckQuaterenMigrationBody body;

    public CheckQuaterenMigrationBody getBody() {
        return body;
    }

    public void setBody(CheckQuaterenMigrationBody body) {
        this.body = body;
    }
}
