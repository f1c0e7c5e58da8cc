package sybevel.posteapp.appposteid.fcm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to a transaction looked up from a scanned QR code.
 */
public class QrTransactionRes implements Serializable {
    @Expose
    @SerializedName("transactionId")
    public String transactionId;
    @Expose
    @SerializedName("clusterID")
    public String clusterID;
    @Expose
    @SerializedName("payload")
    public String payload;
    @Expose
    @SerializedName("status")
    public String status;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getClusterID() {
        return clusterID;
    }

    public void setClusterID(String clusterID) {
        this.clusterID = clusterID;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
