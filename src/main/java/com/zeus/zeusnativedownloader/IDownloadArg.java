/*
 * Callback-side contract that supplies every download setting DownloadArg copies at construction,
 * plus OnComplete, which receives the task's success flag.
 */
package com.zeus.zeusnativedownloader;

public interface IDownloadArg
{
    String[] GetSourceUrls();

    String GetDestPath();

    String GetSucNotificationStr();

    String GetFailNotificationStr();

    boolean GetIsGroupTask();

    boolean GetIsMultiThread();

    int GetThreadLimit();

    boolean IsLimitSpeed();

    long GetTargetSize();

    int GetCheckAlgorithmType();

    String GetMD5();
    
    int GetCRC32();

    boolean GetSplitFile();

    long GetFromIndex();

    long GetToIndex();
    
    void OnComplete(boolean success);
}
