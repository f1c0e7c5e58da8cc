/*
 * Top-level response holding a status, a reason and the Transactions read from the JSON key
 * transaction; callers reach the three lists through getTransactions, which returns null if that
 * key is absent.
 */
package sybevel.posteapp.appposteid.models.transactionsv4;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionsResponse implements Serializable {

    @SerializedName("reason")
    public String reason;

    @SerializedName("status")
    public String status;

    @SerializedName("transaction")
    public Transactions transactions;

    public String getReason() {
        return reason;
    }

    public String getStatus() {
        return status;
    }

    public Transactions getTransactions() {
        return transactions;
    }
}
