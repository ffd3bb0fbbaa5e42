/*
 * Turns a stats payload into a version-prefixed Base64 string.
 */
package com.evrovan.qudu.utils;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Encodes stats payloads for StatReporter: "<version>:" followed by the URL-safe Base64 of the UTF-8 text.
 * The version names the payload's layout ("1" HTTP requests, "2" page loads).
 */
public class EncodeUtils {

    /**
     * This encoding keeps no state, so there is nothing to set up; encode works before init too.
     */
    public static void init(Context context) {
    }

    public static void prepare() {
    }

    public static String encode(String version, String plain) {
        try {
            // Example: version "1" with text "ab" gives "1:YWI="; the "=" padding is kept.
            return version + ":" + Base64.encodeToString(plain.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this branch is not reached in practice; it would return
            // only the prefix.
            return version + ":";
        }
    }
}
