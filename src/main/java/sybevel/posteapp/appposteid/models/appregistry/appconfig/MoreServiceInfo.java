/*
 * Parsed settings holding an enabled flag and ten strings, each read from the JSON key named in
 * its annotation. There are getters but no setters, so values come from Gson's reflective field
 * writes or from direct access to the public fields. A missing key leaves its string null and
 * enabled false.
 */
package sybevel.posteapp.appposteid.models.appregistry.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MoreServiceInfo implements Serializable {
    @Expose
    @SerializedName("enabled")
    public boolean enabled;

    @Expose
    @SerializedName("pe")
    public String pe;
    @Expose
    @SerializedName("cie")
    public String cie;
    @Expose
    @SerializedName("ciePin")
    public String ciePin;
    @Expose
    @SerializedName("cieNoPin")
    public String cieNoPin;
    @Expose
    @SerializedName("bonifico")
    public String bonifico;
    @Expose
    @SerializedName("docElettronicoCard")
    public String docElettronicoCard;
    @Expose
    @SerializedName("cosaDeviFare")
    public String cosaDeviFare;
    /**
     * The JSON key is spelled "cosaDeviFareBonico" and must match exactly for this field to be
     * filled.
     */
    @Expose
    @SerializedName("cosaDeviFareBonico")
    public String cosaDeviFareBonico;
    /**
     * Key spelled "cosaDeviFareBonicoDisabled"; the string is read exactly as written.
     */
    @Expose
    @SerializedName("cosaDeviFareBonicoDisabled")
    public String cosaDeviFareBonicoDisabled;
    @Expose
    @SerializedName("cosaDeviFareDisabled")
    public String cosaDeviFareDisabled;

    public String getBonifico() {
        return this.bonifico;
    }

    public String getCie() {
        return this.cie;
    }

    public String getCieNoPin() {
        return this.cieNoPin;
    }

    public String getCiePin() {
        return this.ciePin;
    }

    public String getCosaDeviFare() {
        return this.cosaDeviFare;
    }

    public String getCosaDeviFareBonico() {
        return this.cosaDeviFareBonico;
    }

    public String getCosaDeviFareBonicoDisabled() {
        return this.cosaDeviFareBonicoDisabled;
    }

    public String getCosaDeviFareDisabled() {
        return this.cosaDeviFareDisabled;
    }

    public String getDocElettronicoCard() {
        return this.docElettronicoCard;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getPe() {
        return this.pe;
    }
}
