/*
 * Wraps one shared DES instance in string helpers. The encrypt methods pass the UTF-8 bytes of
 * text and key to DesEncrypt and Base64-encode the output. The decrypt methods Base64-decode the
 * key and read the returned bytes back as UTF-8. Every method returns an empty string when either
 * argument is null or when UTF-8 is reported as unsupported.
 */
package com.quavatra.yima.sign;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CryptionUtil {
	private static DES des =new DES();

	// DesEncrypt mode: 1 encrypts, 0 decrypts
	public static String encryptUrl(String text,String key) {
		if (text == null || key == null) {
			return "";
		}
			try {
				return Base64.encode(des.DesEncrypt(text.getBytes("UTF-8"), key.getBytes("UTF-8"), 1));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return "";
	}

	public static String decryptUrl(String text,String pk) {
		if (text == null || pk == null) {
			return "";
		}
		try {
			// The key may arrive percent-encoded, so it is URL-decoded before Base64 decoding;
			// decrypt skips this step and expects a plain Base64 key.
			pk = URLDecoder.decode(pk, "UTF-8");
			return new String(des.DesEncrypt(text.getBytes("UTF-8"), Base64.decode(pk), 0),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String decrypt(String text,String pk) {
		if (text == null || pk == null) {
			return "";
		}
		try {
			return new String(des.DesEncrypt(text.getBytes("UTF-8"), Base64.decode(pk), 0),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String encrypt(String text, String key) {
		if (text == null || key == null) {
			return "";
		}

		try {
			return Base64.encode(des.DesEncrypt(text.getBytes("UTF-8"), key.getBytes("UTF-8"), 1));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
}
