/*
 * Gson fills email and telefono from the keys of the same names. Both are public fields without
 * accessors and stay null when absent.
 */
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
}
