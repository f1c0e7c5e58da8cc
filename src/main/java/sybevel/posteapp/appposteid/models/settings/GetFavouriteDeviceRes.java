/*
 * Serializable Gson wrapper whose only content is the body object; callers reach the device data
 * through getBody, which returns null if the JSON has no body.
 */
package sybevel.posteapp.appposteid.models.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetFavouriteDeviceRes implements Serializable {

    @SerializedName("body")
    @Expose
    public GetFavouriteDevice body;

    public GetFavouriteDevice getBody() {
        return body;
    }

    public void setBody(GetFavouriteDevice body) {
        this.body = body;
    }
}
