/*
 * Reads identity-provider pinning settings from a JSON config: a pin flag plus intermediate and
 * leaf certificate string arrays. These are merged, intermediates first, into one list that
 * CertificateLoader turns into the keyStore field. Call load before reading keyStore or
 * pinEnabled; the three IdpSettings fields are not set here.
 */
package sca.client.config;

import java.security.KeyStore;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.security.certs.CertificateLoader;

public final class IdpConfigLoader {
	public KeyStore keyStore;
	public boolean pinEnabled;
	public IdpSettings idpSettings;
	public IdpSettings cluster1Settings;
	public IdpSettings cluster2Settings;
	public static IdpConfigLoader instance;

	public final void load(JSONObject jo) throws Exception {
		// getJSONArray throws on a missing key, so both arrays are required; pinEnabled is
		// assigned first and keeps its new value if that happens.
		pinEnabled = jo
				.getBoolean("org.syroto.mobile.android.sca.all.idpPinEnabled"); //$NON-NLS-1$
		JSONArray jsonArrayIpdCaInt = jo
				.getJSONArray("org.syroto.mobile.android.sca.all.idpCertInt"); //$NON-NLS-1$
		JSONArray jsonArrayIpdCaLeaf = jo
				.getJSONArray("org.syroto.mobile.android.sca.all.idpCertLeaf"); //$NON-NLS-1$
		ArrayList<String> certificates = new ArrayList<String>();
		if (jsonArrayIpdCaInt != null && jsonArrayIpdCaInt.length() > 0) {
			for (int i = 0; i < jsonArrayIpdCaInt.length(); i++)

			{
				// Null entries are skipped, so a two-entry array with one null adds one
				// certificate.
				if (!jsonArrayIpdCaInt.isNull(i)) {
					String currentCertificate = jsonArrayIpdCaInt.getString(i);
					certificates.add(currentCertificate);
				}
			}
		}
		if (jsonArrayIpdCaLeaf != null && jsonArrayIpdCaLeaf.length() > 0) {
			for (int i = 0; i < jsonArrayIpdCaLeaf.length(); i++) {
				if (!jsonArrayIpdCaLeaf.isNull(i)) {
					String currentCertificate = jsonArrayIpdCaLeaf
							.getString(i);
					certificates.add(currentCertificate);
				}
			}
		}
		keyStore = CertificateLoader.loadCertificates(certificates);
	}
}
