/*
 * Gson fills status, code and message from the reply keys of the same names. Any key the reply
 * omits leaves its field null.
 */
package sybevel.posteapp.appposteid.models.authorizeunderage.az;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to a parent's authorization of a minor's request: status "v4_signed" on success.
 */
public class AzUAgeRes implements Serializable {
    @Expose
    @SerializedName("status")
    public String status;
    /**
     * code and message come back next to status and are not checked here.
     */
    @Expose
    @SerializedName("code")
    public String code;
    @Expose
    @SerializedName("message")
    public String message;

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
