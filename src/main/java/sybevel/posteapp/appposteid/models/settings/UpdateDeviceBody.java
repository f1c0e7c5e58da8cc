/*
 * Request body with kuName and shSignature, set through setters before the object is turned into
 * JSON; under Gson's default settings a null field is left out of the output.
 */
package sybevel.posteapp.appposteid.models.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateDeviceBody {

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
