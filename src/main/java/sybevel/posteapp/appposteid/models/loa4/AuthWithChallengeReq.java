/*
 * JSON request for a challenge-based authentication carrying the challenge, a transaction id, a
 * LoA4 challenge, a PIN and a certificate-return value, all as strings. The hyphenated key names
 * can't be Java identifiers, which is why every field needs @SerializedName. Two fields start with
 * defaults, so a fresh object already sends a mode and a realm; the rest stay null until their
 * setters run, and Gson by default leaves null fields out of the output.
 */
package sybevel.posteapp.appposteid.models.loa4;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthWithChallengeReq {
    @Expose
    @SerializedName("user-auth-challenge")
    public String userAuthChallenge;

    /**
     * Preset to auth-challenge; setting it to null makes Gson, under its default settings, drop
     * the key instead of sending an empty mode.
     */
    @Expose
    @SerializedName("user-auth-mode")
    public String userAuthMode = "auth-challenge";

    @Expose
    @SerializedName("user-auth-transaction-id")
    public String userAuthTransactionId;

    @Expose
    @SerializedName("user-certificate-return")
    public String userCertificateReturn;

    @Expose
    @SerializedName("user-loa4-challenge")
    public String userLoa4Challenge;

    @Expose
    @SerializedName("user-pin")
    public String userPin;

    /**
     * Preset realm value, replaced only through setUserRealm or by writing the public field.
     */
    @Expose
    @SerializedName("user-realm")
    public String userRealm = "posteID";

    public String getUserAuthChallenge() {
        return userAuthChallenge;
    }

    public String getUserAuthMode() {
        return userAuthMode;
    }

    public String getUserAuthTransactionId() {
        return userAuthTransactionId;
    }

    public String getUserCertificateReturn() {
        return userCertificateReturn;
    }

    public String getUserLoa4Challenge() {
        return userLoa4Challenge;
    }

    public String getUserPin() {
        return userPin;
    }

    public String getUserRealm() {
        return userRealm;
    }

    public void setUserAuthChallenge(String userAuthChallenge) {
        this.userAuthChallenge = userAuthChallenge;
    }

    public void setUserAuthMode(String userAuthMode) {
        this.userAuthMode = userAuthMode;
    }

    public void setUserAuthTransactionId(String userAuthTransactionId) {
        this.userAuthTransactionId = userAuthTransactionId;
    }

    public void setUserCertificateReturn(String userCertificateReturn) {
        this.userCertificateReturn = userCertificateReturn;
    }

    public void setUserLoa4Challenge(String userLoa4Challenge) {
        this.userLoa4Challenge = userLoa4Challenge;
    }

    public void setUserPin(String userPin) {
        this.userPin = userPin;
    }

    public void setUserRealm(String userRealm) {
        this.userRealm = userRealm;
    }
}
