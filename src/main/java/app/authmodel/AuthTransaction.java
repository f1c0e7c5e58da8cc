/*
 * Adds request and session identifiers and a payload to the base transaction, and makes the object
 * serializable.
 */
package app.authmodel;

import java.io.Serializable;

import sybevel.posteapp.appposteid.models.transactionsv4.Transaction;

public class AuthTransaction extends Transaction implements Serializable {
    public String requestId;
    public String sessionId;
    /**
     * Starts as an empty string rather than null.
     */
    public String payload = "";
}
