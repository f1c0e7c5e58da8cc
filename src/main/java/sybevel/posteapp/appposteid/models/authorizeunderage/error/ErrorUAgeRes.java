/*
 * Gson fills status, code and message from the keys of the same names. Only message has a getter,
 * so status and code are read as public fields.
 */
package sybevel.posteapp.appposteid.models.authorizeunderage.error;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to an error signal about a minor's request.
 */
public class ErrorUAgeRes implements Serializable {
    @Expose
    @SerializedName("status")
    public String status;
    @Expose
    @SerializedName("code")
    public String code;
    @Expose
    @SerializedName("message")
    public String message;

    public String getMessage() {
        return message;
    }
}
