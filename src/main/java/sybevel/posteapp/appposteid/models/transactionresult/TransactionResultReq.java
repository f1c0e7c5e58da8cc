/*
 * Holds four string values sent as a transaction-result request; since no annotation renames them,
 * Gson writes each one under its exact field name, so renaming a field changes its JSON key.
 */
package sybevel.posteapp.appposteid.models.transactionresult;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class shape, and any
 * change to its members breaks reading older serialized copies.
 */
public class TransactionResultReq implements Serializable{
    @Expose
    String kuName;
    @Expose
    String transactionID;
    @Expose
    String shCommonName;
    @Expose
    String shSignature;

    public String getKuName() {
        return kuName;
    }

    public void setKuName(String kuName) {
        this.kuName = kuName;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public String getShCommonName() {
        return shCommonName;
    }

    public void setShCommonName(String shCommonName) {
        this.shCommonName = shCommonName;
    }

    public String getShSignature() {
        return shSignature;
    }

    public void setShSignature(String shSignature) {
        this.shSignature = shSignature;
    }
}
