package app.support;

/**
 * Settings of the app registry (XKey SDK) per server environment, named like
 * app.network.ServerConfig.Environment. serviceUrl is the production host; the one server setting
 * (app.network.ServerUrls) points it elsewhere for runs and tests.
 */
public enum Environment {
    PROD("https://appregistry.example/", "appposteid", "sybevel.posteapp.appposteid", null, null, false);

    public final String serviceUrl;
    public final String appName;
    public final String appId;
    // Not used by this version of the SDK (InitConfig only carries them).
    public final String keyIn;
    public final String ivIn;
    public final boolean skipSsl;

    Environment(String serviceUrl, String appName, String appId, String keyIn, String ivIn, boolean skipSsl) {
        this.serviceUrl = serviceUrl;
        this.appName = appName;
        this.appId = appId;
        this.keyIn = keyIn;
        this.ivIn = ivIn;
        this.skipSsl = skipSsl;
    }
}
