/*
 * Top-level Gson model whose fields map to underscore-prefixed JSON keys. It bundles a Data, a
 * DataCart, and arrays of ImageMatch and VideoMatch, each with a plain getter and setter.
 */
package it.sybevel.mobile.mrtd.models;

import com.google.gson.annotations.SerializedName;

import it.sybevel.mobile.mrtd.MRTDConsts;

public class MRTDData
{
    @SerializedName("_type")
    public String type = MRTDConsts.TypeOfDocs.PE.name();

    @SerializedName("_timestamp")
    public String timestamp = "0";

    /**
     * Gson leaves null fields out of its output unless it was built with serializeNulls, so unset
     * parts simply do not appear.
     */
    @SerializedName("_data")
    public Data data = null;

    @SerializedName("_data_cart")
    public DataCart dataCart = null;

    /**
     * images and imagesMatch share the ImageMatch element type but go to separate keys. The
     * setters store the array reference they are given.
     */
    @SerializedName("_images")
    public ImageMatch[] images = null;

    @SerializedName("_imagesMatch")
    public ImageMatch[] imagesMatch = null;

    @SerializedName("_videoMatch")
    public VideoMatch[] videoMatch = null;

    public Data getData() {
        return data;
    }

    public DataCart getDataCart() {
        return dataCart;
    }

    public ImageMatch[] getImages() {
        return images;
    }

    public ImageMatch[] getImagesMatch() {
        return imagesMatch;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public VideoMatch[] getVideoMatch() {
        return videoMatch;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public void setDataCart(DataCart dataCart) {
        this.dataCart = dataCart;
    }

    public void setImages(ImageMatch[] images) {
        this.images = images;
    }

    public void setImagesMatch(ImageMatch[] imagesMatch) {
        this.imagesMatch = imagesMatch;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVideoMatch(VideoMatch[] videoMatch) {
        this.videoMatch = videoMatch;
    }
}
