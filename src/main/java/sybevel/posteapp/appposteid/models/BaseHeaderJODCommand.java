/*
 * Holds the requestid and clientid strings shared by command headers; the response header subclass
 * inherits them as JSON keys of the same names.
 */
package sybevel.posteapp.appposteid.models;

import java.io.Serializable;

public class BaseHeaderJODCommand implements Serializable {
    public String requestid;
    public String clientid;

    public String getClientid() {
        return clientid;
    }

    public String getRequestid() {
        return requestid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public void setRequestid(String requestid) {
        this.requestid = requestid;
    }
}
