package app.net.http.model;

/**
 * Result of an eID command upload: resultCode "0" with the response body, or "-1" with an error.
 */
public class ApiResult {
    public String resultCode;
    public String response;
    public ApiError error;
}
