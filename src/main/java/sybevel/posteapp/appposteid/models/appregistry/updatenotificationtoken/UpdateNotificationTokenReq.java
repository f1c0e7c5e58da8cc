/*
 * Holds a single notification token, which Gson writes as JSON under the field's own name,
 * notificationToken, because no SerializedName is given.
 */
package sybevel.posteapp.appposteid.models.appregistry.updatenotificationtoken;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class UpdateNotificationTokenReq implements Serializable {


    @Expose
    public String notificationToken;


    public void setNotificationToken(String notificationToken) {
        this.notificationToken = notificationToken;
    }
}
