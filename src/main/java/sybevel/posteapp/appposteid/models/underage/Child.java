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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getFiscalCode() {
        return fiscalCode;
    }

    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }
}
