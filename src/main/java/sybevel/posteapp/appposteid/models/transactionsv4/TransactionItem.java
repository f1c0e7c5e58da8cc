/*
 * Serializable Gson model of one entry in the history, parentalControl or pending lists of
 * Transactions, read through getters only.
 */
package sybevel.posteapp.appposteid.models.transactionsv4;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionItem implements Serializable {

    @SerializedName("appid")
    public String appid;

    /**
     * Read as a long; 0 when the key is absent.
     */
    @SerializedName("datetime")
    public long datetime;

    @SerializedName("status")
    public String status;

    @SerializedName("tid")
    public String tid;

    /**
     * The JSON key appdata lands in a field named transaction, and getTransaction returns it as
     * raw text rather than a parsed object.
     */
    @SerializedName("appdata")
    public String transaction;

    @SerializedName("type")
    public String type;

    @SerializedName("usercf")
    public String usercf;

    public String getAppid() {
        return appid;
    }

    public long getDatetime() {
        return datetime;
    }

    public String getStatus() {
        return status;
    }

    public String getTid() {
        return tid;
    }

    public String getTransaction() {
        return transaction;
    }

    public String getType() {
        return type;
    }

    public String getUsercf() {
        return usercf;
    }
}
