/*
 * Serializable request for one page of transaction history: page number and size, realm name, SSO
 * token and a status filter, all set through setters before Gson writes the JSON.
 */
package sybevel.posteapp.appposteid.models.transactionhistory;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransactionReq implements Serializable {

    /**
     * The two int fields are always written, as 0 when never set, while null String fields are
     * left out under Gson's default settings.
     */
    @SerializedName("pageNumber")
    @Expose
    public int pageNumber;

    @SerializedName("pageSize")
    @Expose
    public int pageSize;

    @SerializedName("realmName")
    @Expose
    public String realmName;

    @SerializedName("ssoToken")
    @Expose
    public String ssoToken;

    /**
     * Sent as plain text under statusFilter; nothing in this class checks its value.
     */
    @SerializedName("statusFilter")
    @Expose
    public String statusFilter;

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getRealmName() {
        return realmName;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public String getStatusFilter() {
        return statusFilter;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public void setStatusFilter(String statusFilter) {
        this.statusFilter = statusFilter;
    }
}
