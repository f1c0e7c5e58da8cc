package app.config2;

import java.security.KeyStore;

public final class ServerSettings {
	public static ServerSettings instance = null;

	public String tenant;
	public String region;
	public String clientId;
	public String clientSecret;
	public String baseUrl;
	public KeyStore keyStore;
	/**
	 * This is a boxed Boolean, so unboxing it while it is still null throws NullPointerException.
	 */
	public Boolean secureEnabled;
	public String deviceId;

	public static ServerSettings getInstance() {
		if (instance == null) {
			instance = new ServerSettings();
		}
		return instance;
	}
}
