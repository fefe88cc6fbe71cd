package com.dornetor.sdk.pgbase.crypto;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede over UTF-8 text, as Base64; the 24-byte key is the key string's MD5 with its first 8 bytes
 * repeated.
 */
public class TripleDes {

	public String encode(String data, String key) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		// Bytes 0-15 are the MD5 and bytes 16-23 repeat bytes 0-7, so the first and third DES keys
		// are the same.
		byte[] keyBytes = Arrays.copyOf(md5, 24);
		System.arraycopy(md5, 0, keyBytes, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DESede"));
		// Unlike AES, failures here throw instead of returning null.
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
