/*
 * Serializable Gson model of a single transaction: several identifying strings, a status, a
 * challenge, a type and a nested TransactionDescription. Only clusterID, jti and type have
 * setters; the other fields are filled by Gson or through the public fields directly.
 */
package sybevel.posteapp.appposteid.models.transactionsv4;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Transaction implements Serializable {

    /**
     * A fixed serial version keeps previously serialized instances readable after compatible
     * changes to the class.
     */
    public static final long serialVersionUID = 8685914964513100817L;

    @SerializedName("cf")
    public String cf;

    @SerializedName("clusterID")
    public String clusterID;

    /**
     * Kept as the String received, not parsed into a boolean.
     */
    @SerializedName("isMobile")
    public String isMobile;

    @SerializedName("jti")
    public String jti;

    @SerializedName("randK")
    public String randK;

    @SerializedName("status")
    public String status;

    /**
     * Keys containing hyphens cannot be Java names, so SerializedName maps them onto camel-case
     * fields.
     */
    @SerializedName("transaction-challenge")
    public String transactionChallenge;

    @SerializedName("transaction-description")
    public TransactionDescription transactionDescription;

    @SerializedName("type")
    public String type;

    public String getCf() {
        return cf;
    }

    public String getClusterID() {
        return clusterID;
    }

    public String getIsMobile() {
        return isMobile;
    }

    public String getJti() {
        return jti;
    }

    public String getRandK() {
        return randK;
    }

    public String getStatus() {
        return status;
    }

    public String getTransactionChallenge() {
        return transactionChallenge;
    }

    public TransactionDescription getTransactionDescription() {
        return transactionDescription;
    }

    public String getType() {
        return type;
    }

    public void setClusterID(String clusterID) {
        this.clusterID = clusterID;
    }

    public void setJti(String jti) {
        this.jti = jti;
    }

    public void setType(String type) {
        this.type = type;
    }
}
