package org.syroto.mobile.android.secureholder.response;

/**
 * Outcome of a secure-holder login: the result code ("0" when the credential signed) and the
 * token the server checks (the key-usage signature).
 */
public class LoginResult {
    private final String resultCode;
    private final String token;

    public LoginResult(String resultCode, String token) {
        this.resultCode = resultCode;
        this.token = token;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getToken() {
        return token;
    }
}
