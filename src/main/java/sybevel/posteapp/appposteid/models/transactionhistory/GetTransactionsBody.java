/*
 * Wraps the list of TransactionListItem entries found under the key transactionList.
 */
package sybevel.posteapp.appposteid.models.transactionhistory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetTransactionsBody {

    @SerializedName("transactionList")
    @Expose
    public List<TransactionListItem> transactionList = new ArrayList<>();

    public List<TransactionListItem> getTransactionListItem() {
        return transactionList;
    }

    public void setTransactionListItem(List<TransactionListItem> transactionList) {
        this.transactionList = transactionList;
    }
}
