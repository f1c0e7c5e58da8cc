/*
 * Response to a transaction-result call: Gson fills the fields inherited from BaseJODResponse plus
 * the payload found under the JSON key body, which stays null if that key is absent.
 */
package sybevel.posteapp.appposteid.models.transactionresult;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

public class TransactionResultRes extends BaseJODResponse{

    @SerializedName("body")
    @Expose
    private TransactionsResultBody body;

    public TransactionsResultBody getBody() {
        return body;
    }

    public void setBody(TransactionsResultBody body) {
        this.body = body;
    }
}
