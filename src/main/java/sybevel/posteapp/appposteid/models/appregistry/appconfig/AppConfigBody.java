/*
 * Holds the remote configuration that Gson reads from the reply's config key. getConfig returns
 * null when the reply has no such key.
 */
package sybevel.posteapp.appposteid.models.appregistry.appconfig;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the appconfig reply: the remote configuration.
 */
public class AppConfigBody implements Serializable {
    @Expose
    @SerializedName("config")
    public Config config;

    public Config getConfig() {
        return this.config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }
}
