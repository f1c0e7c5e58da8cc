package sybevel.posteapp.appposteid.models.appregistry.appcheck;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the JSON array under "customData" as a list of Funzionalita entries. Gson runs the field
 * initializer, so an absent key leaves an empty list.
 */
public class CustomData implements Serializable {
    @Expose
    @SerializedName("customData")
    public List<Funzionalita> customData = new ArrayList<>();

    public List<Funzionalita> getCustomData() {
        return this.customData;
    }

    public void setCustomData(List<Funzionalita> customData) {
        this.customData = customData;
    }
}
