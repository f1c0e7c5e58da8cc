/*
 * Pairs an Anagrafica with an ImageMatch for Gson, mapped to the JSON keys "anagrafica" and
 * "image"; MRTDData holds one under "_data_cart".
 */
package it.sybevel.mobile.mrtd.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataCart {
    @SerializedName("anagrafica")
    @Expose
    public Anagrafica anagrafica;
    @SerializedName("image")
    @Expose
    public ImageMatch image;

    public Anagrafica getAnagrafica() {
        return anagrafica;
    }

    public ImageMatch getImage() {
        return image;
    }

    public void setAnagrafica(Anagrafica anagrafica) {
        this.anagrafica = anagrafica;
    }

    public void setImage(ImageMatch image) {
        this.image = image;
    }
}
