/*
 * Holds the settings of one download task and routes its completion result back to whoever created
 * it. One constructor copies the settings from an IDownloadArg callback object; the other parses
 * them from a JSON string together with a native pointer. OnComplete then calls the callback
 * object if there is one, and otherwise passes the pointer back into native code.
 */
package com.zeus.zeusnativedownloader;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadArg
{
    public static final int WholeFile = 0;
    public static final int PartialFile = 1;
    /**
     * Holds WholeFile or PartialFile. The JSON path copies downloadType into it unchecked, so only
     * the value 1 makes GetSplitFile return true.
     */
    private int _type = WholeFile;
    private IDownloadArg _proxy;

    public String[] sourceUrls;
    public String destPath;
    public String sucNotificationStr;
    public String failNotificationStr;
    public boolean isGroupTask = false;
    public boolean isMultiThread = false;
    /**
     * These -1 defaults remain when the JSON constructor stops before reaching the line that sets
     * them.
     */
    public int threadLimit = -1;
    public boolean enableSpeedLimit = false;
    public long targetSize = -1;
    public int checkAlgorithmType;
    public String md5;
    public int crc32;

    public long fromIndex = -1;
    public long toIndex = -1;

    /**
     * Set only by the JSON constructor, and passed back unchanged to NativeOnComplete.
     */
    private long nativePtr;
    
    /**
     * ia must be non-null, since it is dereferenced at once and kept for OnComplete. The MD5 or
     * CRC32 value is fetched only for the matching check type, so otherwise md5 stays null and
     * crc32 stays 0.
     */
    public DownloadArg(IDownloadArg ia)
    {
        _proxy = ia;
        if (ia.GetSplitFile())
            _type = PartialFile;
        else
            _type = WholeFile;

        sourceUrls = ia.GetSourceUrls();
        destPath = ia.GetDestPath();
        sucNotificationStr = ia.GetSucNotificationStr();
        failNotificationStr= ia.GetFailNotificationStr();
        isGroupTask = ia.GetIsGroupTask();
        isMultiThread = ia.GetIsMultiThread();
        threadLimit = ia.GetThreadLimit();
        enableSpeedLimit = ia.IsLimitSpeed();
        targetSize = ia.GetTargetSize();
        fromIndex = ia.GetFromIndex();
        toIndex = ia.GetToIndex();
        checkAlgorithmType = ia.GetCheckAlgorithmType();
        if (checkAlgorithmType == CheckAlgorithmType.Md5)
        {
            md5 = ia.GetMD5();
        }
        else if (checkAlgorithmType == CheckAlgorithmType.Crc32)
        {
            crc32 = ia.GetCRC32();
        }
    }
    
    public DownloadArg(String json, long ptr)
    {
        nativePtr = ptr;
        JSONObject obj;
        try
        {
            obj = new JSONObject(json);
            if(obj.has("sucNotificationStr")) sucNotificationStr = obj.getString("sucNotificationStr");
            if(obj.has("failNotificationStr")) failNotificationStr = obj.getString("failNotificationStr");
            if(obj.has("destPath")) destPath = obj.getString("destPath");
            if(obj.has("sourceUrls"))
            {
                JSONArray arr = obj.getJSONArray("sourceUrls");
                sourceUrls = new String[arr.length()];
                for(int i = 0; i < arr.length(); i++)
                {
                    sourceUrls[i] = arr.getString(i);
                }
            }
            // These keys are read with no has() check, so a missing or mistyped one throws
            // JSONException. The catch then leaves every later field at its default, while earlier
            // fields keep their parsed values.
            isGroupTask = obj.getBoolean("isGroupTask");
            isMultiThread = obj.getBoolean("isMultiThread");
            enableSpeedLimit = obj.getBoolean("enableSpeedLimit");
            _type = obj.getInt("downloadType");
            threadLimit = obj.getInt("threadLimit");
            targetSize = obj.getLong("targetSize");
            fromIndex = obj.getLong("fromIndex");
            toIndex = obj.getLong("toIndex");
            // Without a checkAlgorithm object the type becomes None. An unknown type code is
            // stored, but neither md5 nor crc32 is read.
            if(obj.has("checkAlgorithm"))
            {
                JSONObject obj1 = obj.getJSONObject("checkAlgorithm");
                checkAlgorithmType = obj1.getInt("checkAlgorithmType");
                if (checkAlgorithmType == CheckAlgorithmType.Md5)
                {
                    md5 = obj1.getString("md5");
                }

                else if (checkAlgorithmType == CheckAlgorithmType.Crc32)
                {
                    crc32 = obj1.getInt("crc32");
                }
                
            }
            else
            {
                checkAlgorithmType = CheckAlgorithmType.None;
            }
            
        }
        catch (JSONException e)
        {
            Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            return;
        }
    }

    public long GetTargetSize()
    {
        return targetSize;
    }

    public boolean GetSplitFile()
    {
        return _type == PartialFile;
    }

    /**
     * A non-null proxy always wins, so an object built from IDownloadArg never reaches native
     * code.
     */
    public void OnComplete(boolean success)
    {
        if (_proxy != null)
        {
            _proxy.OnComplete(success);
        }
        else
        {
            NativeOnComplete(nativePtr, success);
        }
    }

    private native void NativeOnComplete(long ptr, boolean success);
}
