/*
 * Gson maps a minor's names, status and request list onto these fields, and the getters only read
 * them back.
 */
package sybevel.posteapp.appposteid.models.underage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A minor linked to the parent's identity, with its status and its authorization requests.
 */
public class Underage implements Serializable {
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("surname")
    public String surname;
    /**
     * status is a nested Status object rather than a string, so Gson parses it from its own JSON
     * object.
     */
    @Expose
    @SerializedName("status")
    public Status status;
    /**
     * The JSON key is requests while the field is requestsListItems. The list is null, not empty,
     * when the key is missing.
     */
    @Expose
    @SerializedName("requests")
    public List<RequestsListItem> requestsListItems;

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public Status getStatus() {
        return status;
    }

    public List<RequestsListItem> getRequestsListItems() {
        return requestsListItems;
    }
}
