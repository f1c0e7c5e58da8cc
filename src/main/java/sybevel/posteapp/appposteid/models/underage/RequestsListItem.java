/*
 * Gson maps one entry of a request list onto these public fields, and each field's JSON key comes
 * from its annotation. Serializable allows Java serialization of the whole object; the
 * ServiceProvider and Status classes shown here also implement it.
 */
package sybevel.posteapp.appposteid.models.underage;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestsListItem implements Serializable {

    @SerializedName("child")
    public Child child;

    /**
     * Boxed Long, so it stays null when the JSON omits the key, and unboxing it into a long would
     * then throw.
     */
    @SerializedName("expiration")
    public Long expiration;

    /**
     * The JSON key is "id", not "requestId", so the annotation, not the field name, controls the
     * binding.
     */
    @SerializedName("id")
    public String requestId;

    @SerializedName("serviceProvider")
    public ServiceProvider serviceProvider;

    @SerializedName("status")
    public Status status;

    public Child getChild() {
        return child;
    }

    public Long getExpiration() {
        return expiration;
    }

    public String getRequestId() {
        return requestId;
    }

    public ServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public Status getStatus() {
        return status;
    }

    public void setChild(Child child) {
        this.child = child;
    }

    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
