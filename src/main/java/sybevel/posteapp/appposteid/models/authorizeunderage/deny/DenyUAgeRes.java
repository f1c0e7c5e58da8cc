package sybevel.posteapp.appposteid.models.authorizeunderage.deny;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to a parent's denial of a minor's request: status "v4_rejected" on success.
 */
public class DenyUAgeRes implements Serializable {
    @Expose
    @SerializedName("status")
    public String status;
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
}
