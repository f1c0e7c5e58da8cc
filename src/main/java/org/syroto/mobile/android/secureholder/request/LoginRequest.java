package org.syroto.mobile.android.secureholder.request;

/**
 * A login to the secure holder with the code of a stored credential: the server URL, the request
 * id, the key of the credential (the user's certificate key), the operation and the code.
 */
public class LoginRequest {
    public String url;
    public String requestId;
    public String certKey;
    public String operation;
    public String pin;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setCertKey(String certKey) {
        this.certKey = certKey;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
