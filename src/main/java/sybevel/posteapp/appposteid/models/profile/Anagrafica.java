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
    @Expose
    @SerializedName("codicefiscale")
    public String codiceFiscale;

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

    public String getSesso() {
        return sesso;
    }

    public void setSesso(String sesso) {
        this.sesso = sesso;
    }

    public String getDataNascita() {
        return dataNascita;
    }

    public void setDataNascita(String dataNascita) {
        this.dataNascita = dataNascita;
    }

    public String getLuogoNascita() {
        return luogoNascita;
    }

    public void setLuogoNascita(String luogoNascita) {
        this.luogoNascita = luogoNascita;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getNazione() {
        return nazione;
    }

    public void setNazione(String nazione) {
        this.nazione = nazione;
    }

    public String getCodiceFiscale() {
        return codiceFiscale;
    }

    public void setCodiceFiscale(String codiceFiscale) {
        this.codiceFiscale = codiceFiscale;
    }
}
