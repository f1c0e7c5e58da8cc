package sybevel.posteapp.appposteid.models.transactionhistory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One transaction of the history list: id, key-usage name and the Base64 payload shown on its card.
 */
public class TransactionListItem implements Serializable {
    @Expose
    @SerializedName("transactionId")
    public String transactionId;
    @Expose
    @SerializedName("kuName")
    public String kuName;
    @Expose
    @SerializedName("payload")
    public String payload;

    public String getTransactionId() {
        return transactionId;
    }

    public String getKuName() {
        return kuName;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
