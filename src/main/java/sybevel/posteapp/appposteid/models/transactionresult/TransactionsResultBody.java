package sybevel.posteapp.appposteid.models.transactionresult;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the transaction result reply: the transaction and its final status.
 */
public class TransactionsResultBody implements Serializable {
    @Expose
    @SerializedName("transactionId")
    public String transactionId;
    @Expose
    @SerializedName("status")
    public String status;
}
