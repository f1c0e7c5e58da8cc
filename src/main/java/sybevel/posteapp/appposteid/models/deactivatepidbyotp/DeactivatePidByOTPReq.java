/*
 * Request carrying an OTP token and the value sent as shCommonName, under the keys otpToken and
 * shCommonName; both are plain strings with no checks and stay null until set.
 */
package sybevel.posteapp.appposteid.models.deactivatepidbyotp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeactivatePidByOTPReq implements Serializable {
    @SerializedName("otpToken")
    public String otpToken;

    @SerializedName("shCommonName")
    public String shCommonName;

    public String getOtpToken() {
        return otpToken;
    }

    public String getShCommonName() {
        return shCommonName;
    }

    public void setOtpToken(String otpToken) {
        this.otpToken = otpToken;
    }

    public void setShCommonName(String shCommonName) {
        this.shCommonName = shCommonName;
    }
}
