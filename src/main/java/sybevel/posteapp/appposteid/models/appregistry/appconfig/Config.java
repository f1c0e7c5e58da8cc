/*
 * Top-level configuration: a version, a checkRegFix flag, a map of error texts, two numeric
 * settings carried as strings, and nested objects for iOS apps, Android apps, password rules,
 * password reset without SMS and extra service info. Gson fills each field from the JSON key named
 * in its @SerializedName. Absent keys leave objects null and checkRegFix false.
 */
package sybevel.posteapp.appposteid.models.appregistry.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class Config implements Serializable {
    @Expose
    @SerializedName("version")
    public String version;
    @Expose
    @SerializedName("checkRegFix")
    public boolean checkRegFix;
    /**
     * Any JSON object with string values maps here, keyed by its member names; an absent key gives
     * null, not an empty map.
     */
    @Expose
    @SerializedName("erroriCambioPassword")
    public Map<String, String> erroriCambioPassword;
    /**
     * Delivered as a string despite holding a number; callers must parse it and handle null or
     * non-numeric text.
     */
    @Expose
    @SerializedName("intervalloTokenSecondi")
    public String intervalloTokenSecondi;
    /**
     * Also a string to be parsed by callers, with the same null and non-numeric cases.
     */
    @Expose
    @SerializedName("scadValutazioneStoreSecondi")
    public String scadValutazioneStoreSecondi;
    /**
     * The iOS and Android sections use different entry types: Ios holds AppsPoste_ items without
     * packageName, and Android holds AppsPoste items with it.
     */
    @Expose
    @SerializedName("ios")
    public Ios ios;
    @Expose
    @SerializedName("android")
    public Android android;
    @Expose
    @SerializedName("regolePassword")
    public RegolePassword regolePassword;
    @Expose
    @SerializedName("resetPasswordNoSMS")
    public ResetPasswordNoSMS resetPasswordNoSMS;
    @Expose
    @SerializedName("moreServiceInfo")
    public MoreServiceInfo moreServiceInfo;

    public Android getAndroid() {
        return this.android;
    }

    public Map<String, String> getErroriCambioPassword() {
        return this.erroriCambioPassword;
    }

    public String getIntervalloTokenSecondi() {
        return this.intervalloTokenSecondi;
    }

    public Ios getIos() {
        return this.ios;
    }

    public MoreServiceInfo getMoreServiceInfo() {
        return this.moreServiceInfo;
    }

    public RegolePassword getRegolePassword() {
        return this.regolePassword;
    }

    public ResetPasswordNoSMS getResetPasswordNoSMS() {
        return this.resetPasswordNoSMS;
    }

    public String getScadValutazioneStoreSecondi() {
        return this.scadValutazioneStoreSecondi;
    }

    public String getVersion() {
        return this.version;
    }

    public boolean isCheckRegFix() {
        return this.checkRegFix;
    }

    public void setAndroid(Android android) {
        this.android = android;
    }

    public void setCheckRegFix(boolean checkRegFix) {
        this.checkRegFix = checkRegFix;
    }

    public void setErroriCambioPassword(Map<String, String> erroriCambioPassword) {
        this.erroriCambioPassword = erroriCambioPassword;
    }

    public void setIntervalloTokenSecondi(String intervalloTokenSecondi) {
        this.intervalloTokenSecondi = intervalloTokenSecondi;
    }

    public void setIos(Ios ios) {
        this.ios = ios;
    }

    public void setMoreServiceInfo(MoreServiceInfo moreServiceInfo) {
        this.moreServiceInfo = moreServiceInfo;
    }

    public void setRegolePassword(RegolePassword regolePassword) {
        this.regolePassword = regolePassword;
    }

    public void setResetPasswordNoSMS(ResetPasswordNoSMS resetPasswordNoSMS) {
        this.resetPasswordNoSMS = resetPasswordNoSMS;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
