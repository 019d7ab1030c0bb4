/*
 * Gzip-compresses a string's bytes in memory, using the platform default charset, and returns
 * either the compressed bytes or only their count.
 */
package com.wellevia.dfga.sdk.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {

    public static byte[] gzipCompress(String str) {
        // Null or empty input returns a zero-length array. An IOException returns null instead, so
        // callers must handle both results.
        if (TextUtils.isEmpty(str)) return new byte[0];
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // gzip compress
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(str.getBytes());
            gzip.flush();
            // close must come before toByteArray, because closing writes the gzip trailer. Reading
            // the buffer earlier would give an incomplete stream.
            gzip.close();
            byte[] unGzip = bos.toByteArray();
            bos.flush();
            bos.close();
            return unGzip;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Repeats the compression but returns only its length. The result is 0 for null or empty
     * input, and also when an IOException occurs.
     */
    public static int gzipSize(String str) {
        int size = 0;
        if (TextUtils.isEmpty(str)) return size;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // gzip compress
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(str.getBytes());
            gzip.flush();
            gzip.close();
            int length = bos.toByteArray().length;
            bos.flush();
            bos.close();
            size = length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }


}
