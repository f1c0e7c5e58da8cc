/*
 * Lazily created shared holder for server URLs, context path, certificate strings and the pinning
 * KeyStore, read by ServerClient when posting.
 */
package sca.client.config;

import java.security.KeyStore;

public final class ServerSettings {
	public static ServerSettings instance = null;

	public String url;
	public String cluster1Url;
	public String cluster2Url;
	public String certIntermediate;
	public String contextPath;
	public KeyStore certificates;
	/**
	 * Boxed, so reading it while still null throws on unboxing.
	 */
	public Boolean pinEnabled;
	public String certLeaf;

	public static ServerSettings getInstance() {
		if (instance == null) {
			instance = new ServerSettings();
		}
		return instance;
	}
}
