/*
 * Computes file checksums for download verification, either an MD5 hex string or a CRC32 value, by
 * streaming the file through 2048-byte reads. Failures are logged and turned into a sentinel
 * result instead of being thrown: an empty string for MD5 and 0 for CRC32.
 */
package com.zeus.zeusnativedownloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class CheckAlgorithmUtil
{
    //计算MD5值
    public static String getMD5FromFile(String path)
    {
        String currentFile = "";
        File file = new File(path);
        // A missing path or a directory gives the empty string without opening anything.
        if (!file.exists() || !file.isFile())
        {
            return currentFile;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte[] bytes = new byte[2048];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(bytes, 0, bytes.length)) != -1)
            {
                digest.update(bytes, 0, len);
            }
            in.close();
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("Zeus","[DownloadHelper] Calc MD5 Exception:"+e.toString());
            return currentFile;
        }
        catch (FileNotFoundException e)
        {
            Log.e("Zeus","[DownloadHelper] Calc MD5 Exception:"+e.toString());
            return currentFile;
        }
        catch (IOException e)
        {
            closeQuietly(in);
            Log.e("Zeus","[DownloadHelper] Calc MD5 Exception:"+e.toString());
            return currentFile;
        }
        
        byte[] digestBytes =  digest.digest();
        StringBuffer sb = new StringBuffer();
        // Each digest byte becomes two lowercase hex digits. Masking with 0xff gives 0..255, and
        // values under 16 get a leading zero, so 0x0A gives "0a" rather than "a" and the 16-byte
        // digest always yields 32 characters.
        for (int i = 0; i < digestBytes.length; i++)
        {
            int Value = digestBytes[i] & 0xff;
            if (Value < 16)
            {
                sb.append("0");
            }
            sb.append(Integer.toHexString(Value));
        }
        currentFile = sb.toString();
        return currentFile;
    }
    
    //计算crc32
    public static int getCrc32FromFile(String path)
    {
        CRC32 crc32 = new CRC32();
        FileInputStream fis = null;
        byte[] cache = new byte[2048];
        int nRead = 0;
        crc32.reset();
        long value;
        try
        {
            fis = new FileInputStream(path);
            while ((nRead = fis.read(cache, 0, cache.length)) != -1)
            {
                crc32.update(cache, 0, nRead);
            }
            fis.close();
            value = crc32.getValue();
        }
        catch (IOException e)
        {
            closeQuietly(fis);
            Log.e("Zeus","[DownloadHelper] Calc Crc32 Exception:"+e.toString());
            return 0;
        }
        // The CRC is a 32-bit value held in a long, and the cast keeps its low 32 bits. Values at
        // or above 2^31 therefore come back negative, e.g. 0xFFFFFFFF becomes -1.
        return (int)value;
    }

    /**
     * Closes the stream if one was opened and ignores any close error, so the caller's error path
     * still returns its sentinel.
     */
    private static void closeQuietly(FileInputStream s)
    {
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (IOException e)
            {
            }
        }
    }

}
