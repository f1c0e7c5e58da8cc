package sybevel.posteapp.appposteid.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Contacts of the SPID profile.
 */
public class Contatti implements Serializable {
    @Expose
    @SerializedName("email")
    public String email;
    @Expose
    @SerializedName("telefono")
    public String telefono;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
}
