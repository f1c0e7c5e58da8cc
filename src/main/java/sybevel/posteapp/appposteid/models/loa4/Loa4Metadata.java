/*
 * Holds LoA4 metadata read from JSON: a version string, a list of supported request-object
 * encryption algorithms and a list of KeyLoa4Metadata keys. Both lists start empty, so when a key
 * is missing from the JSON the getters give an empty list rather than null. It is Parcelable; its
 * keys travel as nested Parcelables, each written and read by the code of KeyLoa4Metadata.
 */
package sybevel.posteapp.appposteid.models.loa4;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Loa4Metadata implements Parcelable {
    @Expose
    @SerializedName("request_object_encryption_alg_values_supported")
    public List<String> requestObjectEncryptionAlgValuesSupported = new ArrayList<>();

    @Expose
    @SerializedName("version")
    public String version;

    @Expose
    @SerializedName("keys")
    public List<KeyLoa4Metadata> keys = new ArrayList<>();

    public static final Creator<Loa4Metadata> CREATOR = new Creator<Loa4Metadata>() {
        @Override
        public Loa4Metadata createFromParcel(Parcel parcel) {
            Loa4Metadata loa4Metadata = new Loa4Metadata();
            loa4Metadata.version = (String) parcel.readValue(String.class.getClassLoader());
            // Reads in the write order, version then algorithms then keys; readList appends into
            // the empty lists made by the field initializers, and a list written as null comes
            // back empty.
            parcel.readList(loa4Metadata.requestObjectEncryptionAlgValuesSupported, String.class.getClassLoader());
            parcel.readList(loa4Metadata.keys, KeyLoa4Metadata.class.getClassLoader());
            return loa4Metadata;
        }

        @Override
        public Loa4Metadata[] newArray(int size) {
            return new Loa4Metadata[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public List<KeyLoa4Metadata> getKeys() {
        return keys;
    }

    public List<String> getRequestObjectEncryptionAlgValuesSupported() {
        return requestObjectEncryptionAlgValuesSupported;
    }

    public String getVersion() {
        return version;
    }

    public void setKeys(List<KeyLoa4Metadata> keys) {
        this.keys = keys;
    }

    public void setRequestObjectEncryptionAlgValuesSupported(List<String> requestObjectEncryptionAlgValuesSupported) {
        this.requestObjectEncryptionAlgValuesSupported = requestObjectEncryptionAlgValuesSupported;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(this.version);
        parcel.writeList(this.requestObjectEncryptionAlgValuesSupported);
        // writeList stores each key through its own writeToParcel, which the readList in CREATOR
        // reverses using the class loader of KeyLoa4Metadata.
        parcel.writeList(this.keys);
    }
}
