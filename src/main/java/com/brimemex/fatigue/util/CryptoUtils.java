/*
 * decode turns the server's Base64 text (no line breaks) into bytes, and decrypt runs AES in ECB
 * mode over those bytes and reads the plain text as UTF-8.
 */
package com.brimemex.fatigue.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The fatigue server's encodings: Base64, AES (ECB, PKCS5 padding) with a 16-character key.
 */
public class CryptoUtils {

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static String decrypt(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are the AES key, so 16 ASCII characters give AES-128; a key of any
        // length other than 16, 24 or 32 bytes makes init throw.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
