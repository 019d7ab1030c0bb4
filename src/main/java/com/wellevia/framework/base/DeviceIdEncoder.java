package com.wellevia.framework.base;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns the raw id a device id is made from (advertising id, OAID, IMEI, Android id or a random
 * UUID) into the stored device id: the lower-case hex MD5 of it, so the raw id is not kept.
 */
public final class DeviceIdEncoder {

    private DeviceIdEncoder() {
    }

    public static String encode(String id) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
