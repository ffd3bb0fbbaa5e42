/*
 * Drains an InputStream into memory and decodes it as one string.
 */
package com.taltevel.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流工具类
 */
public class StreamUtils {

	/**
	 * Reads the stream to its end and decodes it with the given charset; the stream is closed.
	 */
	public static String readString(InputStream input, String charset) throws IOException {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			// An unknown charset name throws UnsupportedEncodingException only after the whole
			// stream has been read, and the finally block still closes the stream.
			return output.toString(charset);
		} finally {
			FileUtils.closeQuietly(input);
		}
	}
}
