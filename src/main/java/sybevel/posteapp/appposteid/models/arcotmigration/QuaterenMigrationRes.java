/*
 * Response model for the migration call: whatever BaseJODResponse declares, plus a body object
 * parsed from the JSON key body, which holds the registerToken string.
 */
package sybevel.posteapp.appposteid.models.arcotmigration;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

public class QuaterenMigrationRes extends BaseJODResponse {
    /* To implement the model of migration api response. */
    @SerializedName("body")
    @Expose
    public QuaterenMigrationBody body;

    public QuaterenMigrationBody getBody() {
        return body;
    }

    public void setBody(QuaterenMigrationBody body) {
        this.body = body;
    }
}
