/*
 * Challenge reply: the common BaseJODResponse fields plus a body object; callers reach the
 * challenge through getBody(), which returns null when no body key arrived.
 */
package sybevel.posteapp.appposteid.models.enrollment.getchallenge;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

public class GetChallengeRes extends BaseJODResponse implements Serializable {
    @Expose
    @SerializedName("body")
    public GetChallengeBody body;

    public GetChallengeBody getBody() {
        return body;
    }

    public void setBody(GetChallengeBody body) {
        this.body = body;
    }
}
