/*
 * Gson model of an authorization response that adds an access token, its expiry in a long, a
 * profile token and a token type to whatever AzV4Res already maps.
 */
package sybevel.posteapp.appposteid.models.login;

import com.google.gson.annotations.SerializedName;

import sybevel.posteapp.appposteid.models.authorizev4.AzV4Res;

public class NativeAzV4Res extends AzV4Res {

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("expires_in")
    public long expiresIn;

    /**
     * The JSON key profile_token lands in a field named profileJwt, so search by key, not by field
     * name.
     */
    @SerializedName("profile_token")
    public String profileJwt;

    @SerializedName("token_type")
    public String tokenType;

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getProfileJwt() {
        return profileJwt;
    }

    public String getTokenType() {
        return tokenType;
    }
}
