package sybevel.posteapp.appposteid.mrtd.models;

import com.google.gson.annotations.SerializedName;

/**
 * A photo of an additional document (tax-code card, health card, residency): file, SHA-256 and
 * what it shows.
 */
public class Image {

    @SerializedName("_file")
    public String file;

    @SerializedName("_hash")
    public String hash;

    @SerializedName("_description")
    public String description;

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
