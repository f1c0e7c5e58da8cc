/*
 * Request body with a realm name and SSO token under the JSON keys realmName and ssoToken, the
 * same shape as the migration check request; each stays null until set.
 */
package sybevel.posteapp.appposteid.models.deactivatepid;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeactivatePidReq implements Serializable {
    @SerializedName("realmName")
    public String realmName;

    @SerializedName("ssoToken")
    public String ssoToken;

    public String getRealmName() {
        return realmName;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }
}
