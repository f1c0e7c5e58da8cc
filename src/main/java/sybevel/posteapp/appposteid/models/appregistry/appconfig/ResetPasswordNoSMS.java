package sybevel.posteapp.appposteid.models.appregistry.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parsed settings: an enabled flag with a phone number and message string. Getters only; Gson
 * fills the fields reflectively, and a missing key leaves enabled false and the strings null.
 */
public class ResetPasswordNoSMS implements Serializable {
    @Expose
    @SerializedName("enabled")
    public boolean enabled;
    @Expose
    @SerializedName("phoneNumber")
    public String phoneNumber;
    @Expose
    @SerializedName("message")
    public String message;

    public String getMessage() {
        return this.message;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
