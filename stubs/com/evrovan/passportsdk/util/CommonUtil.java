// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.util.CommonUtil).
package com.evrovan.passportsdk.util;

import java.security.MessageDigest;

public class CommonUtil {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes.
     */
    public static String String2MD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
