package sybevel.posteapp.appposteid.models.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A promotional message of the home carousel: type picks the image (1-4), pages are shown in the
 * detail dialog, toTs (epoch seconds) is when it expires.
 */
public class Message implements Serializable {
    @Expose
    @SerializedName("uid")
    public String uid;
    @Expose
    @SerializedName("type")
    public int type;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("short_content")
    public String shortContent;
    @Expose
    @SerializedName("to_ts")
    public long toTs;
    @Expose
    @SerializedName("pages")
    public List<Page> pages;

    public String getUid() {
        return uid;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getShortContent() {
        return shortContent;
    }

    public long getToTs() {
        return toTs;
    }

    public List<Page> getPages() {
        return pages;
    }
}
