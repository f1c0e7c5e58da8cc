package app.net.http.model;

/**
 * HTTP status (as text) and body of a failed eID command upload.
 */
public class ApiError {
    public String code;
    public String message;
}
