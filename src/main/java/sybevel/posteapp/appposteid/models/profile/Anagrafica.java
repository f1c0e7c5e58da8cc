/*
 * Carries the profile's personal data as Gson reads it. Every field is a plain string, and the
 * birth date is not parsed here.
 */
package sybevel.posteapp.appposteid.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Personal data of the SPID profile.
 */
public class Anagrafica implements Serializable {
    @Expose
    @SerializedName("nome")
    public String nome;
    @Expose
    @SerializedName("cognome")
    public String cognome;
    @Expose
    @SerializedName("sesso")
    public String sesso;
    @Expose
    @SerializedName("data-nascita")
    public String dataNascita;
    @Expose
    @SerializedName("luogo-nascita")
    public String luogoNascita;
    @Expose
    @SerializedName("provincia")
    public String provincia;
    @Expose
    @SerializedName("nazione")
    public String nazione;
    /**
     * The key is the all-lower-case codicefiscale, while the field and its accessors use
     * codiceFiscale.
     */
    @Expose
    @SerializedName("codicefiscale")
    public String codiceFiscale;

    /**
     * Only nome, cognome and codiceFiscale have accessors. The other fields are read and written
     * directly.
     */
    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public String getCodiceFiscale() {
        return codiceFiscale;
    }

    public void setCodiceFiscale(String codiceFiscale) {
        this.codiceFiscale = codiceFiscale;
    }
}
