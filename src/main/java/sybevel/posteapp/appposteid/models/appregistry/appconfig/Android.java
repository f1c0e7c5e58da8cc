package sybevel.posteapp.appposteid.models.appregistry.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Android section of the configuration: the list under "appsPoste", parsed as AppsPoste entries.
 */
public class Android implements Serializable {
    @Expose
    @SerializedName("appsPoste")
    public List<AppsPoste> appsPoste = null;

    public List<AppsPoste> getAppsPoste() {
        return this.appsPoste;
    }

    public void setAppsPoste(List<AppsPoste> appsPoste) {
        this.appsPoste = appsPoste;
    }
}
