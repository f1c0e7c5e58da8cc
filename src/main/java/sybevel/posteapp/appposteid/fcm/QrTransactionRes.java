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
}
