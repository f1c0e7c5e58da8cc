/*
 * Plain holder for three string fields that Gson reads and writes under the snake_case keys in
 * their SerializedName annotations; the getters and setters only wrap the public fields.
 */
package it.sybevel.mobile.mrtd.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Personal data typed by the user in the bank-transfer flow.
 */
public class Anagrafica {
    @SerializedName("codice_fiscale")
    @Expose
    public String codiceFiscale;
    @SerializedName("nome")
    @Expose
    public String nome;
    @SerializedName("cognome")
    @Expose
    public String cognome;

    public String getCodiceFiscale() {
        return codiceFiscale;
    }

    public void setCodiceFiscale(String codiceFiscale) {
        this.codiceFiscale = codiceFiscale;
    }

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
}
