/*
 * Holds one entry of a profile's active credentials as Gson reads it from JSON: each field is
 * bound to the JSON key of the same name and reached through plain getters and setters, and an
 * absent key leaves its field null.
 */
package sybevel.posteapp.appposteid.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CredenzialiAttive implements Serializable {

    private final static long serialVersionUID = 3709548121792210086L;
    @SerializedName("livello")
    @Expose
    private String livello;
    @SerializedName("descCredenziale")
    @Expose
    private String descCredenziale;

    public String getLivello() {
        return livello;
    }

    public void setLivello(String livello) {
        this.livello = livello;
    }

    public String getDescCredenziale() {
        return descCredenziale;
    }

    public void setDescCredenziale(String descCredenziale) {
        this.descCredenziale = descCredenziale;
    }

}
