/*
 * Gson model of the body inside GetFavouriteDeviceRes, holding a current device name, a favorite
 * device name and the isFavorite flag, each with a getter and setter.
 */
package sybevel.posteapp.appposteid.models.settings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetFavouriteDevice {

    @SerializedName("currentDeviceName")
    @Expose
    public String currentDeviceName;

    @SerializedName("favoriteDeviceName")
    @Expose
    public String favoriteDeviceName;

    /**
     * The JSON key isFavorite maps to the field favourite, spelled differently; it is read through
     * isFavourite and stays false when the key is absent.
     */
    @SerializedName("isFavorite")
    @Expose
    public boolean favourite;

    public String getCurrentDeviceName() {
        return currentDeviceName;
    }

    public String getFavoriteDeviceName() {
        return favoriteDeviceName;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setCurrentDeviceName(String currentDeviceName) {
        this.currentDeviceName = currentDeviceName;
    }

    public void setFavoriteDeviceName(String favoriteDeviceName) {
        this.favoriteDeviceName = favoriteDeviceName;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
}
