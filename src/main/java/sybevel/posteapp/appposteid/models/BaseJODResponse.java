/*
 * Base for command responses, carrying the JSON "header" object. Subclasses add their own "body"
 * next to it.
 */
package sybevel.posteapp.appposteid.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseJODResponse implements Serializable {
    @Expose
    @SerializedName("header")
    public ResponseHeaderJODCommand responseHeaderJODCommand;

    public ResponseHeaderJODCommand getResponseHeaderJODCommand() {
        return responseHeaderJODCommand;
    }

    public void setResponseHeaderJODCommand(ResponseHeaderJODCommand responseHeaderJODCommand) {
        this.responseHeaderJODCommand = responseHeaderJODCommand;
    }
}
