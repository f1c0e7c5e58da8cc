/*
 * Gson fills name, surname and fiscalCode from the keys of the same names. The class has no
 * accessors, and a missing key leaves its field null.
 */
package sybevel.posteapp.appposteid.models.underage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The minor a request is for.
 */
public class Child implements Serializable {
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("surname")
    public String surname;
    @Expose
    @SerializedName("fiscalCode")
    public String fiscalCode;
}
