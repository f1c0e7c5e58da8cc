/*
 * Command response whose "body" key is parsed into an AppCheckBody, next to the "header" inherited
 * from BaseJODResponse.
 */
package sybevel.posteapp.appposteid.models.appregistry.appcheck;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

public class AppCheckRes extends BaseJODResponse implements Serializable {
    @Expose
    @SerializedName("body")
    public AppCheckBody body;

    public AppCheckBody getBody() {
        return this.body;
    }

    public void setBody(AppCheckBody body) {
        this.body = body;
    }
}
