/*
 * Command response header: it adds a result code, description, details, reason and status to the
 * inherited requestid and clientid. The result fields map to hyphenated JSON keys through
 * @SerializedName. status has no annotation, so Gson reads it from the key "status". The three
 * constants are status strings callers can compare against. Gson skips static fields by default,
 * so they are never read from or written to JSON.
 */
package sybevel.posteapp.appposteid.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseHeaderJODCommand extends BaseHeaderJODCommand implements Serializable {

    public static final String INPROGRESS = "INPROGRESS";
    public static final String COMPLETED = "COMPLETED";
    public static final String ABORTED = "ABORTED";

    @SerializedName("command-result")
    public String commandResult;
    @SerializedName("command-result-description")
    public String commandResultDescription;
    @SerializedName("command-result-details")
    public String commandResultDetails;
    @SerializedName("command-result-reason")
    public String commandResultReason;
    public String status;

    public String getCommandResult() {
        return commandResult;
    }

    public String getCommandResultDescription() {
        return commandResultDescription;
    }

    public String getCommandResultDetails() {
        return commandResultDetails;
    }

    public String getCommandResultReason() {
        return commandResultReason;
    }

    public String getStatus() {
        return status;
    }

    public void setCommandResult(String commandResult) {
        this.commandResult = commandResult;
    }

    public void setCommandResultDescription(String commandResultDescription) {
        this.commandResultDescription = commandResultDescription;
    }

    public void setCommandResultDetails(String commandResultDetails) {
        this.commandResultDetails = commandResultDetails;
    }

    public void setCommandResultReason(String commandResultReason) {
        this.commandResultReason = commandResultReason;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
