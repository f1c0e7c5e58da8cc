/*
 * Payload that names a transaction to abort, as four strings mapped to JSON keys by Gson. The
 * fields are public, so they can be set directly or through the setters.
 */
package sybevel.posteapp.appposteid.models.authorizearcotransaction;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * It has the same four JSON keys as DenyQuaterenTransactionBody. The authorize bodies add fingerprint
 * and kuSignature.
 */
public class AbortSH3TransactionBody {

    /**
     * Any of these strings stays null when never set, and Gson then leaves it out of the JSON
     * unless it is configured to serialize nulls.
     */
    @SerializedName("kuName")
    @Expose
    public String kuName;

    @SerializedName("shCommonName")
    @Expose
    public String shCommonName;

    @SerializedName("shSignature")
    @Expose
    public String shSignature;

    /**
     * Gson matches the key transactionID case-sensitively, so a JSON key spelled transactionId
     * would not fill this field.
     */
    @SerializedName("transactionID")
    @Expose
    public String transactionID;

    public String getKuName() {
        return kuName;
    }

    public String getShCommonName() {
        return shCommonName;
    }

    public String getShSignature() {
        return shSignature;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setKuName(String kuName) {
        this.kuName = kuName;
    }

    public void setShCommonName(String shCommonName) {
        this.shCommonName = shCommonName;
    }

    public void setShSignature(String shSignature) {
        this.shSignature = shSignature;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }
}
