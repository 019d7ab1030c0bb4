/*
 * Gzip-compresses a string after encoding it with the platform default charset. One method returns
 * the compressed bytes, the other only their length. A null or empty string is treated as nothing
 * to compress.
 */
package com.tortatix.dfga.sdk.utils;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {
    /**
     * Null or empty input gives an empty array, while an I/O failure gives null, so callers must
     * handle both.
     */
    public static byte[] compress(String str) {
        if (TextUtils.isEmpty(str)) {
            return new byte[0];
        }
        try {
            ByteArrayOutputStream byteCollectingStream = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(byteCollectingStream);
            gzip.write(str.getBytes());
            gzip.flush();
            // close() writes the gzip trailer, so toByteArray must come after it or the output
            // would be truncated.
            gzip.close();
            byte[] bytes = byteCollectingStream.toByteArray();
            byteCollectingStream.flush();
            byteCollectingStream.close();
            return bytes;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Runs a full compression only to measure it; returns 0 both for empty input and on failure,
     * so the two cases look the same to a caller.
     */
    public static int compressedLength(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        try {
            ByteArrayOutputStream byteCollectingStream = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(byteCollectingStream);
            gzip.write(str.getBytes());
            gzip.flush();
            gzip.close();
            byte[] compressedByteArray = byteCollectingStream.toByteArray();
            int length = compressedByteArray.length;
            byteCollectingStream.flush();
            byteCollectingStream.close();
            return length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return 0;
    }
}
