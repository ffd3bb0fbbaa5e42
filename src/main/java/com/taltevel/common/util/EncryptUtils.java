/*
 * Signs a string with HMAC-MD5 through javax.crypto and renders the 16-byte result as hex. The
 * checked exceptions are turned into IllegalStateException.
 */
package com.taltevel.common.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 签名工具类
 */
public class EncryptUtils {

	private static final String ALGORITHM = "HmacMD5";

	/**
	 * HMAC-MD5 of the UTF-8 data under the UTF-8 key, as 32 lower-case hex digits.
	 */
	public static String encrypt(String data, String key) {
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), ALGORITHM));
			byte[] bytes = mac.doFinal(data.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				// Masking gives 0 to 255, so each byte prints as exactly two digits, with a
				// leading zero for values under 16.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
