package sybevel.posteapp.appposteid.models.appregistry.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One listed app as described in the iOS configuration section. It has the same schema, icon URL,
 * store URL, title and order keys as AppsPoste, but no packageName. Every field is a string and
 * stays null when its key is absent.
 */
public class AppsPoste_ implements Serializable {
    @Expose
    @SerializedName("schema")
    public String schema;
    @Expose
    @SerializedName("urlIcona")
    public String urlIcona;
    @Expose
    @SerializedName("urlStore")
    public String urlStore;
    @Expose
    @SerializedName("titolo")
    public String titolo;
    /**
     * A string like AppsPoste.order: compared as text, "10" sorts before "2".
     */
    @Expose
    @SerializedName("order")
    public String order;

    public String getOrder() {
        return this.order;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTitolo() {
        return this.titolo;
    }

    public String getUrlIcona() {
        return this.urlIcona;
    }

    public String getUrlStore() {
        return this.urlStore;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public void setUrlIcona(String urlIcona) {
        this.urlIcona = urlIcona;
    }

    public void setUrlStore(String urlStore) {
        this.urlStore = urlStore;
    }
}
