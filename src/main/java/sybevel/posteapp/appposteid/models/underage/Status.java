/*
 * Gson maps the status of a request onto a code, a description and a change time. Like
 * RequestsListItem, it is Serializable.
 */
package sybevel.posteapp.appposteid.models.underage;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Status implements Serializable {

    /**
     * Boxed Long: null when the key is absent, so callers must check before unboxing.
     */
    @SerializedName("changeTime")
    public Long changeTime;

    @SerializedName("code")
    public String code;

    @SerializedName("desc")
    public String desc;

    public Long getChangeTime() {
        return changeTime;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public void setChangeTime(Long changeTime) {
        this.changeTime = changeTime;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
