/*
 * Gson model holding a required and a captured list of strings plus a text, under the keys
 * "sequence-required", "sequence-captured" and "text"; Liveness holds one under
 * "user-interaction".
 */
package it.sybevel.mobile.mrtd.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserInteraction {

    /**
     * Both lists start null, not empty, so readers must handle null. The setters keep the caller's
     * list reference, so later changes to that list show up here.
     */
    @SerializedName("sequence-required")
    @Expose
    public List<String> sequenceRequired = null;
    @SerializedName("sequence-captured")
    @Expose
    public List<String> sequenceCaptured = null;
    @SerializedName("text")
    @Expose
    public String text;

    public List<String> getSequenceCaptured() {
        return sequenceCaptured;
    }

    public List<String> getSequenceRequired() {
        return sequenceRequired;
    }

    public String getText() {
        return text;
    }

    public void setSequenceCaptured(List<String> sequenceCaptured) {
        this.sequenceCaptured = sequenceCaptured;
    }

    public void setSequenceRequired(List<String> sequenceRequired) {
        this.sequenceRequired = sequenceRequired;
    }

    public void setText(String text) {
        this.text = text;
    }
}
