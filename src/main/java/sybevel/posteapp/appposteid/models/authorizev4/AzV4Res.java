/*
 * Authorization result holding status and reason strings, with a toString that prints only the
 * parts that are set.
 */
package sybevel.posteapp.appposteid.models.authorizev4;

import com.google.gson.annotations.SerializedName;

import common.util.text.log.AppLog;

import java.io.Serializable;

public class AzV4Res implements Serializable {

    public static final String TAG = AzV4Res.class.getSimpleName();

    @SerializedName("reason")
    public String reason;
    @SerializedName("status")
    public String status;

    public String getReason() {
        return reason;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {

        // It starts empty, so a failure inside the try returns an empty string rather than null.
        String objectAsString = "";
        try {
            StringBuffer sb = new StringBuffer();
            // For example, status OK with reason null gives "status: OK " with a trailing space,
            // and both null give an empty string.
            if (getStatus() != null) {
                sb.append("status: " + getStatus() + " ");
            }
            if (getReason() != null) {
                sb.append("reason: " + getReason());
            }
            objectAsString = sb.toString();
        } catch (Exception e) {
            AppLog.logException(e, AppLog.buildMessage(""));
        }
        return objectAsString;
    }


}
