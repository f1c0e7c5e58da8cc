/*
 * Certificate reply: the common BaseJODResponse fields plus a body; reading the certificate means
 * going through getBody() first, which is null when the reply carries no body key.
 */
package sybevel.posteapp.appposteid.models.enrollment.getposteidcertificate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import sybevel.posteapp.appposteid.models.BaseJODResponse;

public class GetPosteIDCertificateRes extends BaseJODResponse implements Serializable {
    @Expose
    @SerializedName("body")
    public GetPosteIDCertificateBody body;

    public GetPosteIDCertificateBody getBody() {
        return body;
    }

    public void setBody(GetPosteIDCertificateBody body) {
        this.body = body;
    }
}
