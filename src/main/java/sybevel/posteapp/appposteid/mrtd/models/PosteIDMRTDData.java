/*
 * Gson-mapped holder for collected identity data: document type, tax code, Italian residency, a
 * timestamp, and arrays of images and videos. Each field's SerializedName gives its JSON key,
 * always the field's name with a leading underscore, such as _italian_residency. The fields are
 * public and the accessors only read or assign them, with no checks or defaults.
 */
package sybevel.posteapp.appposteid.mrtd.models;

import com.google.gson.annotations.SerializedName;

import it.sybevel.mobile.mrtd.models.VideoMatch;

public class PosteIDMRTDData {

    /**
     * type
     */
    @SerializedName("_type")
    public String type;

    /**
     * cf
     */
    @SerializedName("_cf")
    public CodiceFiscale cf;

    /**
     * italian_residency
     */
    @SerializedName("_italian_residency")
    public String italianResidency;

    /**
     * timestamp
     */
    @SerializedName("_timestamp")
    public String timestamp;

    /*
        Images collected
     */
    @SerializedName("_images")
    public Image[] images;

    /*
        Video collected
     */
    @SerializedName("_videos")
    public VideoMatch[] videos;

    public CodiceFiscale getCf() {
        return cf;
    }

    /**
     * Returns the stored array itself, not a copy, so changes to its elements are seen through
     * this object.
     */
    public Image[] getImages() {
        return images;
    }

    public String getItalianResidency() {
        return italianResidency;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public VideoMatch[] getVideos() {
        return videos;
    }

    public void setCf(CodiceFiscale cf) {
        this.cf = cf;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public void setItalianResidency(String italianResidency) {
        this.italianResidency = italianResidency;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Stores the given array reference directly; later changes by the caller to that array show
     * here too.
     */
    public void setVideos(VideoMatch[] videos) {
        this.videos = videos;
    }
}
