/*
 * Wraps the profile response, whose user data arrives under the JSON key spid-userdata.
 */
package sybevel.posteapp.appposteid.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class GetProfileRes implements Serializable {

    private final static long serialVersionUID = 6307931952860270931L;
    /**
     * The data is left as an untyped map, so Gson yields nested maps, lists, strings and Double
     * numbers rather than a SpidProfile.
     */
    @SerializedName("spid-userdata")
    @Expose
    private Map<String, Object> spidProfile;


    public Map<String, Object> getSpidProfile() {
        return spidProfile;
    }

    public void setSpidProfile(Map<String, Object> spidProfile) {
        this.spidProfile = spidProfile;
    }
}
