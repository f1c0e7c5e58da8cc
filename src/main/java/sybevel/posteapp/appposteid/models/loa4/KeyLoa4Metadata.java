/*
 * Describes one key from the LoA4 metadata with five string fields read from JSON, and is
 * Parcelable so it can be written into a Parcel and rebuilt, alone or inside the key list of
 * Loa4Metadata. The Parcel form holds just the five values in a fixed order, which writeToParcel
 * and CREATOR must share.
 */
package sybevel.posteapp.appposteid.models.loa4;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class KeyLoa4Metadata implements Parcelable {
    @Expose
    @SerializedName("kty")
    public String kty;

    @Expose
    @SerializedName("alg")
    public String alg;

    @Expose
    @SerializedName("use")
    public String use;

    @Expose
    @SerializedName("kid")
    public String kid;

    @Expose
    @SerializedName("x5c")
    public String x5c;

    /**
     * Rebuilds an object by reading the five values back in exactly the order writeToParcel wrote
     * them: kty, alg, use, kid, x5c; changing the order on one side only would put each value into
     * the wrong field.
     */
    public static final Creator<KeyLoa4Metadata> CREATOR = new Creator<KeyLoa4Metadata>() {
        @Override
        public KeyLoa4Metadata createFromParcel(Parcel parcel) {
            KeyLoa4Metadata keyLoa4Metadata = new KeyLoa4Metadata();
            keyLoa4Metadata.kty = (String) parcel.readValue(String.class.getClassLoader());
            keyLoa4Metadata.alg = (String) parcel.readValue(String.class.getClassLoader());
            keyLoa4Metadata.use = (String) parcel.readValue(String.class.getClassLoader());
            keyLoa4Metadata.kid = (String) parcel.readValue(String.class.getClassLoader());
            keyLoa4Metadata.x5c = (String) parcel.readValue(String.class.getClassLoader());
            return keyLoa4Metadata;
        }

        @Override
        public KeyLoa4Metadata[] newArray(int size) {
            return new KeyLoa4Metadata[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getAlg() {
        return alg;
    }

    public String getKid() {
        return kid;
    }

    public String getKty() {
        return kty;
    }

    public String getUse() {
        return use;
    }

    public String getX5c() {
        return x5c;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public void setKty(String kty) {
        this.kty = kty;
    }

    public void setUse(String use) {
        this.use = use;
    }

    public void setX5c(String x5c) {
        this.x5c = x5c;
    }

    /**
     * writeValue tags each entry with its type, so a null field round-trips as null instead of
     * failing.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(this.kty);
        parcel.writeValue(this.alg);
        parcel.writeValue(this.use);
        parcel.writeValue(this.kid);
        parcel.writeValue(this.x5c);
    }
}
