/*
 * Response model that adds a body to the fields of BaseJODResponse; the transaction list is
 * reached through getBody().getTransactionListItem().
 */
package sybevel.posteapp.appposteid.models.transactionhistory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

public class GetTransactionHistoryRes extends BaseJODResponse {

    @SerializedName("body")
    @Expose
    public GetTransactionsBody body;

    public GetTransactionsBody getBody() {
        return body;
    }

    public void setBody(GetTransactionsBody body) {
        this.body = body;
    }
}
