/*
 * Body holding the certificate text from its single JSON key as an unparsed string; the key's
 * spelling must match exactly, since no alternate names are given.
 */
package sybevel.posteapp.appposteid.models.enrollment.getposteidcertificate;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GetPosteIDCertificateBody implements Serializable {
    @Expose
    @SerializedName("posteIDcertificate")
    public String posteIDcertificate;

    public String getPosteIDcertificate() {
        return posteIDcertificate;
    }

    public void setPosteIDcertificate(String posteIDcertificate) {
        this.posteIDcertificate = posteIDcertificate;
    }
}
