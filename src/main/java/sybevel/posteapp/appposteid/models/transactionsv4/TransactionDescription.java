/*
 * Serializable description nested in Transaction; it has to be Serializable so that Java
 * serialization of a Transaction holding one succeeds, since that field is not transient.
 */
package sybevel.posteapp.appposteid.models.transactionsv4;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionDescription implements Serializable {

    @SerializedName("accesstype")
    public String accesstype;

    @SerializedName("level")
    public String level;

    @SerializedName("service")
    public String service;

    /**
     * Read as a long from the JSON, and left at 0 when the key is absent.
     */
    @SerializedName("time")
    public long time;

    @SerializedName("title")
    public String title;

    public String getAccesstype() {
        return accesstype;
    }

    public String getLevel() {
        return level;
    }

    public String getService() {
        return service;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }
}
