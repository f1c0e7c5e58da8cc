package sybevel.posteapp.appposteid.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of every JOD call: a header with the request and client ids and the call's own body.
 * The header is never null; the ids are sent only when set (the polling interceptor sets requestid).
 */
public class JODRequest implements Serializable {
    @Expose
    @SerializedName("header")
    public BaseHeaderJODCommand header = new BaseHeaderJODCommand();
    @Expose
    @SerializedName("body")
    public Object body;

    public BaseHeaderJODCommand getHeader() {
        return header;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
