/*
 * Request body with two text values, kuName and shSignature, set through setters; it has the same
 * fields and JSON keys as UpdateDeviceBody, so both serialize the same way.
 */
package sybevel.posteapp.appposteid.models.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetFavouriteDeviceBody {

    @SerializedName("kuName")
    @Expose
    public String kuName;

    @SerializedName("shSignature")
    @Expose
    public String shSignature;

    public String getKuName() {
        return kuName;
    }

    public String getShSignature() {
        return shSignature;
    }

    public void setKuName(String kuName) {
        this.kuName = kuName;
    }

    public void setShSignature(String shSignature) {
        this.shSignature = shSignature;
    }
}
