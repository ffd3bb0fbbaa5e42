/*
 * Turns strings or whole streams into lowercase hex MD5 digests. toFileName, hash and toKey are
 * all md5 under other names, so equal inputs give equal 32-character results.
 */
package com.taltevel.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * URL 摘要工具类：md5 为 UTF-8 字节的 32 位小写十六进制 MD5。
 */
public class UrlUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String md5(String text) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these catches only rethrow the
			// checked exceptions as unchecked ones.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * MD5 of the whole stream, which is closed afterwards; null when reading fails.
	 */
	public static String getFileMd5(InputStream input) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			// A read failure is printed and becomes null, while a missing algorithm still throws.
			e.printStackTrace();
			return null;
		} finally {
			FileUtils.closeQuietly(input);
		}
	}

	/**
	 * A file-system safe name for a URL (its md5).
	 */
	public static String toFileName(String url) {
		return md5(url);
	}

	public static String hash(String text) {
		return md5(text);
	}

	public static String toKey(String articleId) {
		return md5(articleId);
	}

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask is needed because >> sign-extends: byte 0xAB is -85, -85 >> 4 is -6, and -6
			// & 0x0f is 10, giving 'a'; the low nibble, 11, gives 'b'.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(chars);
	}
}
