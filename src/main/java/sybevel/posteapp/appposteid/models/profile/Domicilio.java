/*
 * Carries a residence address as a flat set of string fields that Gson fills from the JSON keys
 * named in the annotations. The class does no validation or formatting, so every value stays
 * exactly as the server sent it, and a value is null when its key is missing.
 */
package sybevel.posteapp.appposteid.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Domicilio implements Serializable {

    /**
     * Fixed so that Java serialization of this object keeps matching across builds; changing it
     * makes earlier serialized instances fail to deserialize.
     */
    private final static long serialVersionUID = 7194768307041488585L;
    @SerializedName("dug")
    @Expose
    private String dug;
    @SerializedName("toponimo")
    @Expose
    private String toponimo;
    @SerializedName("civico")
    @Expose
    private String civico;
    /**
     * Kept as a String rather than a number, so leading zeros in a postal code survive the JSON
     * round trip.
     */
    @SerializedName("cap")
    @Expose
    private String cap;
    @SerializedName("codiceNazione")
    @Expose
    private String codiceNazione;
    @SerializedName("nazione")
    @Expose
    private String nazione;
    @SerializedName("comune")
    @Expose
    private String comune;
    @SerializedName("provincia")
    @Expose
    private String provincia;

    public String getCap() {
        return cap;
    }

    public void setCap(String cap) {
        this.cap = cap;
    }

    public String getCivico() {
        return civico;
    }

    public void setCivico(String civico) {
        this.civico = civico;
    }

    public String getCodiceNazione() {
        return codiceNazione;
    }

    public void setCodiceNazione(String codiceNazione) {
        this.codiceNazione = codiceNazione;
    }

    public String getComune() {
        return comune;
    }

    public void setComune(String comune) {
        this.comune = comune;
    }

    public String getDug() {
        return dug;
    }

    public void setDug(String dug) {
        this.dug = dug;
    }

    public String getNazione() {
        return nazione;
    }

    public void setNazione(String nazione) {
        this.nazione = nazione;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getToponimo() {
        return toponimo;
    }

    public void setToponimo(String toponimo) {
        this.toponimo = toponimo;
    }

}
