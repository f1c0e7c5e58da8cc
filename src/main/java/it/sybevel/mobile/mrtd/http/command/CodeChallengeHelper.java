/*
 * Keeps one shared instance that makes a random decimal verifier, stores it for getCodeVerify and
 * returns the uppercase hex form of its digest; each call to getCodeChallenge replaces the stored
 * verifier.
 */
package it.sybevel.mobile.mrtd.http.command;

import app.allavo.util.DisplayUtils;

import java.security.SecureRandom;

public class CodeChallengeHelper {
	public static CodeChallengeHelper codeChallengeHelper;

	public String codeVerify;

	public static CodeChallengeHelper getInstance() {
		if (codeChallengeHelper == null) {
			codeChallengeHelper = new CodeChallengeHelper();
		}
		return codeChallengeHelper;
	}

	public String getCodeChallenge() {
		String code = new SecureRandom().nextLong() + "";
		this.codeVerify = code;
		byte[] codeVerifyDigest = DisplayUtils.digest(code.getBytes());
		char[] hexDigits = "0123456789ABCDEF".toCharArray();
		StringBuilder sb = new StringBuilder(2 * codeVerifyDigest.length);
		for (int i = 0; i < codeVerifyDigest.length; i++) {
			// Each byte becomes two digits, high nibble first, and the mask undoes sign extension:
			// byte -89 (0xA7) gives 'A' then '7'.
			sb.append(hexDigits[(codeVerifyDigest[i] >> 4) & 0x0f]).append(hexDigits[codeVerifyDigest[i] & 0x0f]);
		}
		return sb.toString();
	}

	public String getCodeVerify() {
		return codeVerify;
	}
}
