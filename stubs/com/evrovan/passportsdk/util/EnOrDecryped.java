// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.util.EnOrDecryped). The SDK decrypts the
// SSO voucher and sgid its server sends; this stand-in has no such server, and takes those values
// as plain Base64 of UTF-8 text (the key is not used). Input that is not Base64 throws.
package com.evrovan.passportsdk.util;

import android.util.Base64;

public class EnOrDecryped {
    public static String decryptSSO(String cipher, String key) throws Exception {
        return new String(Base64.decode(cipher, Base64.DEFAULT), "UTF-8");
    }
}
