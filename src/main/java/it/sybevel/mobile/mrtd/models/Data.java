/*
 * Holds nine public string fields, all null until set, each with a plain getter and setter;
 * MRTDData carries one instance under the "_data" key.
 */
package it.sybevel.mobile.mrtd.models;

public class Data
{

    /**
     * Fields are public as well as reachable through the accessors, so callers may write them
     * either way. No accessor validates its argument or copies it, and a field never set is simply
     * null.
     */
    public String mrz = null;
    public String dg1B64 = null;
    public String dg2B64 = null;
    public String dg11B64 = null;
    public String dg12B64 = null;
    public String sodB64 = null;
    public String x5c = null;
    public String sig = null;
    public String text = null;

    public String getDg11B64() {
        return dg11B64;
    }

    public String getDg12B64() {
        return dg12B64;
    }

    public String getDg1B64() {
        return dg1B64;
    }

    public String getDg2B64() {
        return dg2B64;
    }

    public String getMrz() {
        return mrz;
    }

    public String getSig() {
        return sig;
    }

    public String getSodB64() {
        return sodB64;
    }

    public String getText() {
        return text;
    }

    public String getX5c() {
        return x5c;
    }

    public void setDg11B64(String dg11B64) {
        this.dg11B64 = dg11B64;
    }

    public void setDg12B64(String dg12B64) {
        this.dg12B64 = dg12B64;
    }

    public void setDg1B64(String dg1B64) {
        this.dg1B64 = dg1B64;
    }

    public void setDg2B64(String dg2B64) {
        this.dg2B64 = dg2B64;
    }

    public void setMrz(String mrz) {
        this.mrz = mrz;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public void setSodB64(String sodB64) {
        this.sodB64 = sodB64;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setX5c(String x5c) {
        this.x5c = x5c;
    }
}
