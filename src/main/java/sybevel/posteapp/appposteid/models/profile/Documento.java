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

    public String getTipoDocumento() {
        return tipoDocumento;
    }

    public void setTipoDocumento(String tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
    }

    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    public void setNumeroDocumento(String numeroDocumento) {
        this.numeroDocumento = numeroDocumento;
    }

    public String getEnteEmettitore() {
        return enteEmettitore;
    }

    public void setEnteEmettitore(String enteEmettitore) {
        this.enteEmettitore = enteEmettitore;
    }

    public String getLuogoEmissione() {
        return luogoEmissione;
    }

    public void setLuogoEmissione(String luogoEmissione) {
        this.luogoEmissione = luogoEmissione;
    }

    public String getDataEmissione() {
        return dataEmissione;
    }

    public void setDataEmissione(String dataEmissione) {
        this.dataEmissione = dataEmissione;
    }

    public String getDataScadenza() {
        return dataScadenza;
    }

    public void setDataScadenza(String dataScadenza) {
        this.dataScadenza = dataScadenza;
    }
}
