/*
 * Serializable Gson model of one page with an id, a subtitle and content, read and written through
 * plain getters and setters.
 */
package sybevel.posteapp.appposteid.models.messages;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Page implements Serializable {

    @SerializedName("page_id")
    @Expose
    public int pageId;

    @SerializedName("page_subtitle")
    @Expose
    public String pageSubtitle;

    @SerializedName("page_content")
    @Expose
    public String pageContent;

    public String getPageContent() {
        return pageContent;
    }

    public int getPageId() {
        return pageId;
    }

    public String getPageSubtitle() {
        return pageSubtitle;
    }

    public void setPageContent(String pageContent) {
        this.pageContent = pageContent;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setPageSubtitle(String pageSubtitle) {
        this.pageSubtitle = pageSubtitle;
    }
}
