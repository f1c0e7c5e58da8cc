/*
 * Extends AzV4Res with only the profile_token value, which is read through getProfileJwt under a
 * different Java name.
 */
package sybevel.posteapp.appposteid.models.profile;

import com.google.gson.annotations.SerializedName;

import sybevel.posteapp.appposteid.models.authorizev4.AzV4Res;

public class ProfileV4Res extends AzV4Res {

    @SerializedName("profile_token")
    public String profileJwt;

    public String getProfileJwt() {
        return profileJwt;
    }
}
