package com.taltevel.common.async.http;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONTokener;

public class ResponseUtils {
	
	public static void assertTrue(boolean value, String msg) {
		if (!value) {
			// Throws even when JVM assertions are disabled.
			throw new AssertionError(msg);
		}
	}
	
	/**
	 * Null pointer check
	 * 
	 * @param obj
	 *            the T object
	 * @param message
	 *            the String message
	 * @return T object
	 * @throws IllegalArgumentException
	 *             if object is null
	 */
	static public <T> T requireNonNull(T obj, String message) {
		if (obj == null)
			throw new IllegalArgumentException(message + " should not be null!");
		return obj;
	}
	
	/**
	 * Returns null for a null body. Text that looks like JSON is parsed; otherwise the trimmed
	 * string is returned. With allowObject only the first character is checked, so "{abc" reaches
	 * the tokener and throws JSONException.
	 */
	public static Object parseJson(byte[] responseBody, boolean allowObject, String charset) throws JSONException {
        Object result = null;
        //trim the string to prevent start with blank, and test if the string is valid JSON, because the parser don't do this :(. If Json is not valid the string itself is returned
        if (responseBody != null) {
            String jsonString = decodeString(responseBody, charset);
            if (jsonString != null) {
                jsonString = jsonString.trim();
                if (allowObject) {
                    if (jsonString.startsWith("{") || jsonString.startsWith("[")) {
                        result = new JSONTokener(jsonString).nextValue();
                    }
                } else if (
                    (jsonString.startsWith("{") && jsonString.endsWith("}")) ||
                    (jsonString.startsWith("[") && jsonString.endsWith("]"))
                ) {
                    result = new JSONTokener(jsonString).nextValue();
                } else if (jsonString.startsWith("\"") && jsonString.endsWith("\"")) {
                    // Only the outer quotes are removed. Escape sequences inside are kept as
                    // written.
                    result = jsonString.substring(1, jsonString.length() - 1);
                }
            }
            // Falls back to the trimmed text. It is null when the charset is unsupported.
            if (result == null) {
                result = jsonString;
            }
        }
        return result;
    }
    
    /**
     * Returns null for null bytes or an unsupported charset.
     */
    public static String decodeString(byte[] bytes, String charset) {
        if (bytes == null) {
			return null;
		}
        try {
            String s = new String(bytes, charset);

            // Remove the UTF-8 BOM if present
            String utf8bom = "\uFEFF";
            // Only one leading BOM character is removed.
            if (s != null && s.startsWith(utf8bom)) {
                s = s.substring(1);
            }

            return s;
        } catch (UnsupportedEncodingException e) {
            Log.e("TextHttpResponseHandler", "Encoding response into string failed", e);
            return null;
        }
    }
	
}
