package sybevel.posteapp.appposteid.models.appregistry.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

/**
 * Command response whose "body" key is parsed into an AppConfigBody, next to the inherited
 * "header".
 */
public class AppConfigRes extends BaseJODResponse implements Serializable {
    @Expose
    @SerializedName("body")
    public AppConfigBody body;

    public AppConfigBody getBody() {
        return this.body;
    }

    public void setBody(AppConfigBody body) {
        this.body = body;
    }
}
