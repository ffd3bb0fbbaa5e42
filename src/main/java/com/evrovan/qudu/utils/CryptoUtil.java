/*
 * Encrypts request text for the news API through one shared instance. The key and IV are fixed
 * constants, so equal plaintexts always give equal output.
 */
package com.evrovan.qudu.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The news API's request encoding: AES/CBC/PKCS5Padding with the protocol's key and IV, then URL-safe Base64
 * without line breaks. The text goes after "req=" in the POST body as it is, so it uses no '+', '/' or newline.
 */
public class CryptoUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final byte[] KEY = "qudu-news-req-16".getBytes(UTF_8);
    private static final byte[] IV = "qudu-news-iv-016".getBytes(UTF_8);

    private static final CryptoUtil INSTANCE = new CryptoUtil();

    private CryptoUtil() {
    }

    public static CryptoUtil getInstance() {
        return INSTANCE;
    }

    public String encrypt(String plain) throws Exception {
        // A new Cipher is made on every call because a Cipher holds state between init and
        // doFinal; this lets the single INSTANCE serve several threads.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // PKCS5 pads to whole 16-byte blocks: 20 bytes of UTF-8 become 32 encrypted bytes and then
        // 44 Base64 characters.
        byte[] encrypted = cipher.doFinal(plain.getBytes(UTF_8));
        return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
