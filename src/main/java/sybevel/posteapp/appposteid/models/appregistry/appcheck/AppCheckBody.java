package sybevel.posteapp.appposteid.models.appregistry.appcheck;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the appcheck reply: an optional alert URL and an optional pending action (error code
 * other than "0" with its message).
 */
public class AppCheckBody implements Serializable {
    @Expose
    @SerializedName("alertMessage")
    public String alertMessage;
    @Expose
    @SerializedName("errorCode")
    public String errorCode;
    @Expose
    @SerializedName("errorMessage")
    public String errorMessage;

    public String getAlertMessage() {
        return this.alertMessage;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }
}
