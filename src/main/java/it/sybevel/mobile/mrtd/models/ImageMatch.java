package it.sybevel.mobile.mrtd.models;

import com.google.gson.annotations.SerializedName;

/**
 * An image of the identification (document photo, selfie): where it is (type LOCAL/URI/AZURE and
 * file), its SHA-256 and what it shows.
 */
public class ImageMatch {

    @SerializedName("_type")
    public String type;

    @SerializedName("_file")
    public String file;

    @SerializedName("_hash")
    public String hash;

    @SerializedName("_description")
    public String description;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
