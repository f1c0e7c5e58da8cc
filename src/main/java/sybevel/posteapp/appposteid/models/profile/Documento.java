/*
 * Carries the identity document as Gson reads it. Every field is a plain string, the issue and
 * expiry dates included, so no date parsing happens here.
 */
package sybevel.posteapp.appposteid.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Identity document of the SPID profile.
 */
public class Documento implements Serializable {
    @Expose
    @SerializedName("tipo-documento")
    public String tipoDocumento;
    @Expose
    @SerializedName("numero-documento")
    public String numeroDocumento;
    /**
     * Reads the ente-emettitore-descr key, whose name differs from the field name.
     */
    @Expose
    @SerializedName("ente-emettitore-descr")
    public String enteEmettitore;
    @Expose
    @SerializedName("luogo-emissione")
    public String luogoEmissione;
    @Expose
    @SerializedName("data-emissione")
    public String dataEmissione;
    @Expose
    @SerializedName("data-scadenza")
    public String dataScadenza;
}
