/*
 * Serializable request body carrying puk, realm name and SSO token, filled through setters and
 * then turned into JSON under the listed keys.
 */
package sybevel.posteapp.appposteid.models.sbloccapid;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SbloccaCodicePidReq implements Serializable {

    /**
     * Under Gson's default settings a field left null is dropped from the JSON output instead of
     * being sent as null.
     */
    @SerializedName("puk")
    public String puk;

    @SerializedName("realmName")
    public String realmName;

    @SerializedName("ssoToken")
    public String ssoToken;

    public String getPuk() {
        return puk;
    }

    public String getRealmName() {
        return realmName;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setPuk(String puk) {
        this.puk = puk;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }
}
