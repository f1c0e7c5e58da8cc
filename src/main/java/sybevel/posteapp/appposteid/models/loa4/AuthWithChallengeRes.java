/*
 * Reply to the challenge authentication, read straight from JSON without BaseJODResponse, so it
 * carries its own error fields next to the data object. All error details arrive as strings, and a
 * key missing from the reply leaves its field null.
 */
package sybevel.posteapp.appposteid.models.loa4;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthWithChallengeRes {
    @Expose
    @SerializedName("data")
    public DataAuthWithChallenge data;

    /**
     * Java names differ from the keys here: errorshcode fills errorSHCode and reason_description
     * fills reasonDescription, so renaming the fields is harmless but the key strings must stay as
     * they are.
     */
    @Expose
    @SerializedName("errorshcode")
    public String errorSHCode;

    @Expose
    @SerializedName("errorcode")
    public String errorcode;

    @Expose
    @SerializedName("op")
    public String op;

    @Expose
    @SerializedName("reason")
    public String reason;

    @Expose
    @SerializedName("reason_description")
    public String reasonDescription;

    public DataAuthWithChallenge getData() {
        return data;
    }

    public String getErrorSHCode() {
        return errorSHCode;
    }

    public String getErrorcode() {
        return errorcode;
    }

    public String getOp() {
        return op;
    }

    public String getReason() {
        return reason;
    }

    public String getReasonDescription() {
        return reasonDescription;
    }

    public void setData(DataAuthWithChallenge data) {
        this.data = data;
    }

    public void setErrorSHCode(String errorSHCode) {
        this.errorSHCode = errorSHCode;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setReasonDescription(String reasonDescription) {
        this.reasonDescription = reasonDescription;
    }
}
