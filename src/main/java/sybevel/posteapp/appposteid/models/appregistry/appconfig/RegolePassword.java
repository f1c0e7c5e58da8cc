package sybevel.posteapp.appposteid.models.appregistry.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Password rules shown to the user as a bullet list when the password is changed.
 */
public class RegolePassword implements Serializable {
    @Expose
    @SerializedName("regole")
    public List<String> regole;

    public List<String> getRegole() {
        return this.regole;
    }

    public void setRegole(List<String> regole) {
        this.regole = regole;
    }
}
