/*
 * Models a digital-identity user profile as Gson binds it from JSON: scalar identifiers sit
 * alongside a list of active credentials and nested objects for personal data, contacts, address
 * and document, each filled from the key named in its annotation. Any key missing from the JSON
 * leaves its field null, so callers must null-check every getter, including the one for the
 * credentials list. Setters store the passed references unchanged, so a list handed in stays
 * shared with the caller.
 */
package sybevel.posteapp.appposteid.models.profile;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SpidProfile implements Serializable {

    private final static long serialVersionUID = 8344967027903297520L;
    @SerializedName("codiceSpid")
    @Expose
    private String codiceSpid;
    @SerializedName("userId")
    @Expose
    private String userId;
    @SerializedName("credenzialiAttive")
    @Expose
    private List<CredenzialiAttive> credenzialiAttive = null;
    @SerializedName("anagrafica")
    @Expose
    private Anagrafica anagrafica;
    @SerializedName("contatti")
    @Expose
    private Contatti contatti;
    @SerializedName("domicilio")
    @Expose
    private Domicilio domicilio;
    @SerializedName("documento")
    @Expose
    private Documento documento;

    public String getCodiceSpid() {
        return codiceSpid;
    }

    public void setCodiceSpid(String codiceSpid) {
        this.codiceSpid = codiceSpid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<CredenzialiAttive> getCredenzialiAttive() {
        return credenzialiAttive;
    }

    public void setCredenzialiAttive(List<CredenzialiAttive> credenzialiAttive) {
        this.credenzialiAttive = credenzialiAttive;
    }

    public Anagrafica getAnagrafica() {
        return anagrafica;
    }

    public void setAnagrafica(Anagrafica anagrafica) {
        this.anagrafica = anagrafica;
    }

    public Contatti getContatti() {
        return contatti;
    }

    public void setContatti(Contatti contatti) {
        this.contatti = contatti;
    }

    public Domicilio getDomicilio() {
        return domicilio;
    }

    public void setDomicilio(Domicilio domicilio) {
        this.domicilio = domicilio;
    }

    public Documento getDocumento() {
        return documento;
    }

    public void setDocumento(Documento documento) {
        this.documento = documento;
    }

}
