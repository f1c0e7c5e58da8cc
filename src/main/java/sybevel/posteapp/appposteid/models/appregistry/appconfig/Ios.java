/*
 * iOS section of the configuration: the "appsPoste" list parsed as AppsPoste_ entries, null when
 * the key is absent.
 */
package sybevel.posteapp.appposteid.models.appregistry.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Ios implements Serializable {
    @Expose
    @SerializedName("appsPoste")
    public List<AppsPoste_> appsPoste = null;

    public List<AppsPoste_> getAppsPoste() {
        return this.appsPoste;
    }

    public void setAppsPoste(List<AppsPoste_> appsPoste) {
        this.appsPoste = appsPoste;
    }
}
