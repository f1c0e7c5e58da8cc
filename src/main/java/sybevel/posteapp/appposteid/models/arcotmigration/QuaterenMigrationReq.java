/*
 * Request body for the migration call: three strings that Gson maps to the keys kuSignature,
 * realmName and ssoToken, filled through the setters or directly, since the fields are public.
 */
package sybevel.posteapp.appposteid.models.arcotmigration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * It implements Serializable, so a filled object can go through Java serialization as well as
 * being turned into JSON.
 */
public class QuaterenMigrationReq implements Serializable {
    /* To implement req body for migration api. */
    @SerializedName("kuSignature")
    public String kuSignature;

    @SerializedName("realmName")
    public String realmName;

    @SerializedName("ssoToken")
    public String ssoToken;

    public String getKuSignature() {
        return kuSignature;
    }

    public String getRealmName() {
        return realmName;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setKuSignature(String kuSignature) {
        this.kuSignature = kuSignature;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

}
