/*
 * Payload of the challenge reply under three one-letter JSON keys: s fills signedChallengeLoa4, c
 * fills userX509Cert, and d keeps its own name; all three stay unparsed strings, null when absent.
 */
package sybevel.posteapp.appposteid.models.loa4;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataAuthWithChallenge {
    @Expose
    @SerializedName("d")
    public String d;

    @Expose
    @SerializedName("s")
    public String signedChallengeLoa4;

    @Expose
    @SerializedName("c")
    public String userX509Cert;

    public String getD() {
        return d;
    }

    public String getSignedChallengeLoa4() {
        return signedChallengeLoa4;
    }

    public String getUserX509Cert() {
        return userX509Cert;
    }

    public void setD(String d) {
        this.d = d;
    }

    public void setSignedChallengeLoa4(String signedChallengeLoa4) {
        this.signedChallengeLoa4 = signedChallengeLoa4;
    }

    public void setUserX509Cert(String userX509Cert) {
        this.userX509Cert = userX509Cert;
    }
}
