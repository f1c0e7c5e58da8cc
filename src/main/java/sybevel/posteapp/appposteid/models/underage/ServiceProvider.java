/*
 * Gson maps the service provider of a request list entry onto four string fields, each with a
 * plain getter and setter. Any key missing from the JSON leaves its field null.
 */
package sybevel.posteapp.appposteid.models.underage;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceProvider implements Serializable {

    @SerializedName("entityId")
    public String entityId;

    @SerializedName("odn")
    public String odn;

    /**
     * Kept as a plain string; nothing here checks that it is a well-formed URL.
     */
    @SerializedName("privacyUrl")
    public String privacyUrl;

    @SerializedName("privacyVersion")
    public String privacyVersion;

    public String getEntityId() {
        return entityId;
    }

    public String getOdn() {
        return odn;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public String getPrivacyVersion() {
        return privacyVersion;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setOdn(String odn) {
        this.odn = odn;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public void setPrivacyVersion(String privacyVersion) {
        this.privacyVersion = privacyVersion;
    }
}
