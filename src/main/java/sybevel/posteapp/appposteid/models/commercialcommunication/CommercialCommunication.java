/*
 * Holds one commercial card as read from JSON: title, description, call-to-action label and link,
 * a validity window, five Android image URL slots and two app URLs. Every value is a String with
 * no parsing or checks, so dates and links reach callers as raw text and missing keys stay null.
 */
package sybevel.posteapp.appposteid.models.commercialcommunication;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CommercialCommunication implements Serializable {
    /**
     * The alternate names let this field fill from differently cased keys; on output Gson always
     * writes the first name, and if several variants appear in one object the last one read wins.
     */
    @Expose
    @SerializedName(value = "CTALabel", alternate = {"cTALabel", "ctalabel", "ctaLabel"})
    public String CTALabel;

    /**
     * The JSON key is CTALink but the field and getter say CTAUrl; renaming the field is harmless,
     * while changing the key strings stops it filling.
     */
    @Expose
    @SerializedName(value = "CTALink", alternate = {"cTALink", "ctalink", "ctaLink"})
    public String CTAUrl;

    @Expose
    @SerializedName(value = "descrizione", alternate = "Descrizione")
    public String descrizione;

    /**
     * fromDate and toDate map dataInizioValidita and dataFineValidita and are kept as unparsed
     * strings, so any date format handling falls to the caller.
     */
    @Expose
    @SerializedName(value = "dataInizioValidita", alternate = {"DataInizioValidita", "datainiziovalidita"})
    public String fromDate;

    @Expose
    @SerializedName(value = "imageURL1Android", alternate = {"ImageURL1Android", "imageurl1android"})
    public String imageURL1Android;

    @Expose
    @SerializedName(value = "imageURL2Android", alternate = {"ImageURL2Android", "imageurl2android"})
    public String imageURL2Android;

    @Expose
    @SerializedName(value = "imageURL3Android", alternate = {"ImageURL3Android", "imageurl3android"})
    public String imageURL3Android;

    @Expose
    @SerializedName(value = "imageURL4Android", alternate = {"ImageURL4Android", "imageurl4android"})
    public String imageURL4Android;

    @Expose
    @SerializedName(value = "imageURL5Android", alternate = {"ImageURL5Android", "imageurl5android"})
    public String imageURL5Android;

    @Expose
    @SerializedName(value = "titolo", alternate = "Titolo")
    public String titolo;

    @Expose
    @SerializedName(value = "dataFineValidita", alternate = {"DataFineValidita", "datafinevalidita"})
    public String toDate;

    /**
     * This field and urlAppSecondaria take no alternate spellings, so only these exact keys fill
     * them, and they are the only fields here with setters.
     */
    @Expose
    @SerializedName("urlAppPrimaria")
    public String urlAppPrimaria;

    @Expose
    @SerializedName("urlAppSecondaria")
    public String urlAppSecondaria;

    public String getCTALabel() {
        return this.CTALabel;
    }

    public String getCTAUrl() {
        return this.CTAUrl;
    }

    public String getDescrizione() {
        return this.descrizione;
    }

    public String getFromDate() {
        return this.fromDate;
    }

    public String getImageURL1Android() {
        return this.imageURL1Android;
    }

    public String getImageURL2Android() {
        return this.imageURL2Android;
    }

    public String getImageURL3Android() {
        return this.imageURL3Android;
    }

    public String getImageURL4Android() {
        return this.imageURL4Android;
    }

    public String getImageURL5Android() {
        return this.imageURL5Android;
    }

    public String getTitolo() {
        return this.titolo;
    }

    public String getToDate() {
        return this.toDate;
    }

    public String getUrlAppPrimaria() {
        return this.urlAppPrimaria;
    }

    public String getUrlAppSecondaria() {
        return this.urlAppSecondaria;
    }

    public void setUrlAppPrimaria(String urlAppPrimaria) {
        this.urlAppPrimaria = urlAppPrimaria;
    }

    public void setUrlAppSecondaria(String urlAppSecondaria) {
        this.urlAppSecondaria = urlAppSecondaria;
    }
}
