/*
 * Body holding the challenge string from the reply's challenge key; it is kept as raw text and is
 * null when the key is absent.
 */
package sybevel.posteapp.appposteid.models.enrollment.getchallenge;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetChallengeBody implements Serializable {
    @Expose
    @SerializedName("challenge")
    public String challenge;

    public String getChallenge() {
        return challenge;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }
}
