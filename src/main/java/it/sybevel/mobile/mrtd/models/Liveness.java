/*
 * Gson model made of a type string and a nested UserInteraction. The hyphenated JSON key
 * "user-interaction" cannot be a Java field name, which is why that field needs SerializedName.
 */
package it.sybevel.mobile.mrtd.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Liveness {

    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("user-interaction")
    @Expose
    public UserInteraction userInteraction;

    public String getType() {
        return type;
    }

    public UserInteraction getUserInteraction() {
        return userInteraction;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserInteraction(UserInteraction userInteraction) {
        this.userInteraction = userInteraction;
    }
}
