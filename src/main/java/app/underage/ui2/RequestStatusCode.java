/*
 * Numeric request status codes, compared as text against server status codes.
 */
package app.underage.ui2;

public enum RequestStatusCode {

    CREATED (100),
    APPROVED_OR_REACTIVATED (101),
    SUSPENDED (102),
    REVOKED (99);

    public int code;

    RequestStatusCode (int code) {
        this.code = code;
    }
}
