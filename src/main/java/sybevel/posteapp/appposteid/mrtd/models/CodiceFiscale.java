/*
 * Gson maps the underscore-prefixed keys onto these fields. None of them carries @Expose, so a
 * Gson instance built to require that annotation would skip them all.
 */
package sybevel.posteapp.appposteid.mrtd.models;

import com.google.gson.annotations.SerializedName;

/**
 * The tax code and the document that carries it (type, number, expiry date, photos).
 */
public class CodiceFiscale {

    @SerializedName("_val")
    public String val;

    @SerializedName("_type")
    public String type;

    @SerializedName("_number")
    public String number;

    @SerializedName("_expiration_date")
    public String expirationDate;

    /**
     * getImages returns this same array, so a caller that changes its elements changes this
     * object.
     */
    @SerializedName("_images")
    public Image[] images;

    /**
     * val, number and expirationDate have setters but no getters, so they are read as public
     * fields.
     */
    public void setVal(String val) {
        this.val = val;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Image[] getImages() {
        return images;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }
}
