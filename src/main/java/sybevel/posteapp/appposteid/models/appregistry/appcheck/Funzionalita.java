package sybevel.posteapp.appposteid.models.appregistry.appcheck;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of the customData list: a name, a message and two flags. The JSON keys are capitalised
 * ("Nome", "Abilitata" and so on), and Gson matches them case-sensitively. A key written in lower
 * case would leave its field at the default. A missing flag reads as false and a missing string as
 * null.
 */
public class Funzionalita implements Serializable {
    @Expose
    @SerializedName("Abilitata")
    public boolean abilitata;
    @Expose
    @SerializedName("Visibile")
    public boolean visibile;
    @Expose
    @SerializedName("Messaggio")
    public String messaggio;
    @Expose
    @SerializedName("Nome")
    public String nome;

    public String getMessaggio() {
        return this.messaggio;
    }

    public String getNome() {
        return this.nome;
    }

    public boolean isAbilitata() {
        return this.abilitata;
    }

    public boolean isVisibile() {
        return this.visibile;
    }

    public void setAbilitata(boolean abilitata) {
        this.abilitata = abilitata;
    }

    public void setMessaggio(String messaggio) {
        this.messaggio = messaggio;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setVisibile(boolean visibile) {
        this.visibile = visibile;
    }
}
