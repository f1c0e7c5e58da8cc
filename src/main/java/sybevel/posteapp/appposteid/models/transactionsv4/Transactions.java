/*
 * Groups the three lists found under history, parentalControl and pending, each a list of
 * TransactionItem with a getter.
 */
package sybevel.posteapp.appposteid.models.transactionsv4;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Transactions implements Serializable {

    /**
     * None of these lists has an initializer, so a list whose key is missing stays null, unlike
     * GetTransactionsBody, which starts with an empty list.
     */
    @SerializedName("history")
    public List<TransactionItem> historyList;

    @SerializedName("parentalControl")
    public List<TransactionItem> parentalControlList;

    @SerializedName("pending")
    public List<TransactionItem> pendingList;

    public List<TransactionItem> getHistoryList() {
        return historyList;
    }

    public List<TransactionItem> getParentalControlList() {
        return parentalControlList;
    }

    public List<TransactionItem> getPendingList() {
        return pendingList;
    }
}
