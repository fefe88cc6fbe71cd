package com.dornetor.sdk.pgbase.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the SDK's own key, as Base64 text; keeps the internal ID unreadable in the preferences.
 */
public class AES {
	private static final byte[] KEY = "dornetor.sdk.key".getBytes();

	/**
	 * Returns null on any failure, including null text. The same text always gives the same
	 * output.
	 */
	public static String EncryptAES(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// NO_WRAP keeps the output on one line.
			return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Null when the text is not this class's output.
	 */
	public static String DecryptAES(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// Bad Base64 and bad padding both end in null here.
			return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
