package sybevel.posteapp.appposteid.models.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the messages service: the promotional messages to show.
 */
public class GetMessagesRes implements Serializable {
    @Expose
    @SerializedName("messages")
    public List<Message> messages;

    public List<Message> getMessages() {
        return messages;
    }
}
