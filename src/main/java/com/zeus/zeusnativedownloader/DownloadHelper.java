/*
 * Downloads an inclusive byte range of a remote file over HTTP into a local path, resuming from
 * temp files an earlier run left behind. StartDownLoad resets per-run state and, if the size is
 * unknown, asks each source URL for it with a HEAD request. CalcTaskCount then splits the range
 * into DownloadUnits, each with its own temp file, and PrepareDownload hands queued units to a
 * shared cached thread pool, up to MaxThreadNum at a time. Each Download call feeds its result
 * back into PrepareDownload. When no unit is running, TryFinish starts CombineFiles, then
 * checkFile verifies and renames the result, and Finish reports through the argument's OnComplete
 * callback. Worker threads coordinate through the atomic _state, the atomic counters and two
 * volatile flags, while the received-byte total and the speed-limit window are static and shared
 * by every instance.
 */
package com.zeus.zeusnativedownloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelper {
    /**
     * Static, so bytes received by every DownloadHelper add to it. Download reads it before each
     * attempt, and a failed attempt that moved it forward gets its retry count reset.
     */
    private static AtomicLong _allReceived = new AtomicLong(0);
    /**
     * Upper bound on units downloaded in parallel. MaxThreadNum lowers it further with the
     * argument's threadLimit.
     */
    private static int _maxThreadNum = 12;
    /**
     * One pool shared by all instances. It runs size lookups, unit downloads, combine and check
     * steps, and the pause watchers, and a cached pool starts a new thread whenever no idle one is
     * free.
     */
    private static ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * With base path "a.bin" these pieces give "a.bin_temp_-1.temp" for the unsplit unit and
     * "a.bin_temp_Slice_0.temp" for slice 0.
     */
    public static String TempMarkStr = "_temp_";
    public static String TempExtension = ".temp";
    /**
     * The speed limit works in windows shared by all instances. startTime marks the start of the
     * current window, limitReadBytes counts the bytes read in it, and limitSpeedLock serializes
     * the accounting.
     */
    static long startTime = System.currentTimeMillis();
    static AtomicInteger limitReadBytes = new AtomicInteger(0);
    static Object limitSpeedLock = new Object();
    /**
     * Bytes per second. Download compares the window against a tenth of it, which is the budget
     * for 100 ms.
     */
    public static long LimitSpeed = 1024 * 1024;

    private DownloadArg _arg;
    private final int DEFAULT_RETRY_COUNT_LIMIT = 2;
    //如果需要配置重试次数，则使用此变量，否则将使用默认的重试次数
    private int OVERRIDE_RETRY_COUNT_LIMIT = 0;
    private int _error;
    /**
     * Download increments retryCount before each attempt and gives up once it exceeds this value,
     * so a limit of 2 allows two attempts per unit unless progress resets the count.
     */
    private int _retryCountLimit = DEFAULT_RETRY_COUNT_LIMIT;
    //当前下载数据切片的最大尺寸
    private long _maxClipSize = 2 * 1024 * 1024;
    /**
     * Set by Finish. Once it is true, PrepareDownload stops dispatching and no longer calls
     * TryFinish.
     */
    private volatile boolean _isComplete = false;
    //本轮下载是否已进入结束处理（合并或失败回调），保证只执行一次
    private volatile boolean _isFinishing = false;

    //读写文件流每次缓冲的数组大小
    private int _streamBufferSize = 1024 * 20;
    //当前所使用的资源索引
    private int _urlIndex = 0;
    /**
     * Both fields hold milliseconds, and 0 means not set. CalcTaskCount sets the start, TryFinish
     * sets the end, and checkFile clears both before a re-download.
     */
    private long _startTime = 0;
    private long _endTime = 0;

    /**
     * Bytes counted for this run. The resume shortcuts set it straight to the full size, and
     * TotalReceived clamps it.
     */
    private AtomicLong _totalReceived = new AtomicLong(0);
    /**
     * Counts failed units since the last success. While it is nonzero, PrepareDownload dispatches
     * nothing new and TryFinish stops waiting for unfinished units.
     */
    private AtomicInteger unitFailedCount = new AtomicInteger(0);
    /**
     * Units currently inside Download. PrepareDownload keeps it below MaxThreadNum and calls
     * TryFinish when it reaches 0.
     */
    private AtomicInteger downloadingCount = new AtomicInteger(0);
    /**
     * Set after the first checksum failure. From then on Download appends _refreshStr to every
     * URL, and a second failure ends the run.
     */
    private boolean _hasMD5Retry = false;
    private String _refreshStr = "";
    //异步操作数目，防止在完成的时候，出现其他线程还在操作数据的情况
    private AtomicInteger _asyncOperationCount = new AtomicInteger(0);
    /**
     * Holds one State value. It is written by the public controls, the pause watcher and Finish,
     * and read on every worker loop pass.
     */
    private AtomicInteger _state = new AtomicInteger(0);

    //待完成的分段Download单元，本次将会下载的整个Download对象，最后的分段合并等操作也从这里判定
    private List<DownloadUnit> _allDownloadUnitList;
    //未完成的Download单元，准备中的切割分段任务等待Download，是一个队列
    private LinkedBlockingQueue<DownloadUnit> _toDownloadUnitQueue;
    /**
     * The two allow flags choose which of the four branches CheckCarrierDataNetworkAndBackground
     * takes.
     */
    private boolean _allowDownloadInBackground = true;
    private boolean _allowCarrierDataNetworkDownload = true;
    //实际需要Download的文件大小
    public long RealNeedDownloadSize = -1;

    //上次切换到后台或用流量的检测时的时间戳
    private long _carrierDataNetworkCheckTimer  = System.currentTimeMillis();

    /**
     * Download takes this lock around its pause check, so only one worker at a time runs the
     * background and network check from those loops.
     */
    private Object _downloadingCheckLock = new Object();

    public DownloadHelper(IDownloadArg iDownloadArg) {
        _arg = new DownloadArg(iDownloadArg);
        // With the limit on, each read is capped so that all threads together stay near the
        // per-window budget. For example, 1 MiB/s with 12 threads gives 1048576 / 12 / 10 = 8738
        // bytes, below the 20 KiB default. The cap is computed once here.
        if (_arg.enableSpeedLimit)
            _streamBufferSize = Math.max(1, Math.min(_streamBufferSize, (int)(LimitSpeed / MaxThreadNum() / 10)));
        _state.set(DownloadHelper.State.None);
        ResetState();
    }

    /**
     * Same setup as the other constructor, with the argument built from a destination path and a
     * size.
     */
    public DownloadHelper(String path, long size) {
        _arg = new DownloadArg(path, size);
        if (_arg.enableSpeedLimit)
            _streamBufferSize = Math.max(1, Math.min(_streamBufferSize, (int)(LimitSpeed / MaxThreadNum() / 10)));
        _state.set(DownloadHelper.State.None);
        ResetState();
    }

    /**
     * 创建下载任务
     * @param args
     * @return
     */
    public static DownloadHelper CreateDownloader(IDownloadArg args) {
        return new DownloadHelper(args);
    }

    public static DownloadHelper CreateDownloader(String path, long size) {
        return new DownloadHelper(path, size);
    }

    /**
     * Multi-thread with threadLimit 4 gives 4, with threadLimit 0 gives 12, and single-thread
     * always gives 1.
     */
    private int MaxThreadNum() {
        if (_arg.isMultiThread)
            if (_arg.threadLimit > 0)
                return Math.min(_maxThreadNum, _arg.threadLimit);
            else
                return _maxThreadNum;
        else
            return 1;
    }

    /** 下载限速功能开关 */
    public void EnableSpeedLimit(boolean enable){
        // Only the flag changes. The buffer size stays as the constructor computed it, and
        // Download reads a tenth of it per call while the flag is on.
        _arg.enableSpeedLimit = enable;
    }

    /** 下载限速功能速度设置 */
    public static void SetLimitSpeed(long speed){
        // The field is static, so the new speed applies to every instance from its next window
        // check on.
        LimitSpeed = speed;
        Log.e("UE4", "SetLimitSpeed====================================SetLimitSpeed");
    }

    /** 设置默认的错误重试次数 */
    public void SetOverrideRetryCountLimit(int count){
        // Takes effect at the next ResetState, which runs on StartDownLoad or Refresh. Counts of 0
        // or below fall back to the default.
        OVERRIDE_RETRY_COUNT_LIMIT = count;
    }

    public void SetIsMultiThread(boolean isMulti) {
        if (_arg.isMultiThread != isMulti) {
            _arg.isMultiThread = isMulti;
        }
    }

    /** 允许Download的最大线程数 */
    public void SetThreadLimit(int limit) {
        // Ignored unless multi-thread is already on.
        if (_arg.isMultiThread && _arg.threadLimit != limit)
            _arg.threadLimit = limit;
    }

    public int Error() {
        return _error;
    }

    /**
     * 获取错误标记中最高位对应的错误类型
     * @return
     */
    public int TopPriorityError() {
        // Halves the mask until it reaches 0 to find the index of its highest set bit. For 82
        // (CheckFail + MissingFile + IOException) the values go 41, 20, 10, 5, 2, 1, 0, so index
        // is 6 and the result is 64.
        int error = Error();
        if (error == ErrorType.None)
            return ErrorType.None;
        else {
            int index = 0;
            while (true) {
                error = error / 2;
                if (error == 0)
                    break;

                index++;
            }
            return 1 << index;
        }
    }

    /**
     * 下载文件平均速度
     * @return
     */
    public long AvgDownloadSpeed() {
        // Bytes per second from the run's received count. For example, 5,000,000 bytes over 2,500
        // ms gives 2,000,000.
        long downloadTime = DownloadTime();
        if (RealNeedDownloadSize > 0 && _startTime != 0 && downloadTime != 0)
            return _totalReceived.get() * 1000 / downloadTime;
        else
            return 0;
    }

    /**
     * 文件下载Download到所用的时间
     * @return
     */
    public long DownloadTime() {
        // While the run is still going the end is taken as now, so the value grows until TryFinish
        // stamps _endTime.
        if (_startTime == 0)
            return 0;
        else if (_endTime == 0)
            return System.currentTimeMillis() - _startTime;
        else
            return (_endTime - _startTime);
    }

    /**
     * 已经Download的数据量
     * @return
     */
    public long TotalReceived() {
        // The received count can exceed the bytes this run needed, for example when a resume
        // shortcut sets it to the full target size, so it is clamped to RealNeedDownloadSize.
        long received = _totalReceived.get();
        return received > RealNeedDownloadSize ? RealNeedDownloadSize : received;
    }

    /**
     * Replaces the arguments and clears the per-run state without starting a download.
     */
    public void Refresh(IDownloadArg args) {
        _arg = new DownloadArg(args);
        _state.set(DownloadHelper.State.None);
        ResetState();
    }

    /**
     * Clears the per-run counters and errors, then derives the byte range. A split file with
     * fromIndex 100 and toIndex 199 gets targetSize 100. A whole file of size 500 gets the range
     * 0..499. A size of 0 or below leaves the range for StartDownLoad to fill in once the size is
     * known. _isFinishing is reset in CalcTaskCount, not here.
     */
    private void ResetState() {
        _error = ErrorType.None;
        _urlIndex = 0;
        unitFailedCount.set(0);
        downloadingCount.set(0);
        _totalReceived.set(0);
        _isComplete = false;
        _asyncOperationCount.set(0);
        _retryCountLimit = OVERRIDE_RETRY_COUNT_LIMIT > 0 ? OVERRIDE_RETRY_COUNT_LIMIT : DEFAULT_RETRY_COUNT_LIMIT;
        _hasMD5Retry = false;
        _refreshStr = "";
        if (_arg.GetSplitFile()) {
            if (_arg.toIndex != _arg.fromIndex) {
                // Both ends are inclusive, hence the +1.
                _arg.targetSize = _arg.toIndex - _arg.fromIndex + 1;
            } else {
                Log.e("Zeus", "[DownloadHelper] SplitFile but fromindex == toindex: " + _arg.fromIndex + " \r\nPath: " + _arg.destPath);
            }
        } else {
            if (_arg.targetSize > 0) {
                _arg.fromIndex = 0;
                _arg.toIndex = _arg.targetSize - 1;
            }
        }
    }

    /**
     * A call while Downloading is ignored. From None, Pause or Abort the run restarts from
     * ResetState, and earlier temp files are picked up by CalcTaskCount.
     */
    public void StartDownLoad() {
        if (_state.get() == DownloadHelper.State.Downloading)
            return;

        _state.set(DownloadHelper.State.Downloading);
        ResetState();

        // The size is unknown, so it is looked up on a pool thread. _asyncOperationCount stays
        // raised for the whole lookup, so IsAborting keeps reporting true until it ends.
        if (_arg.GetTargetSize() <= 0) {
            _asyncOperationCount.incrementAndGet();
            executorService.submit(new Runnable() {
                public void run() {
                    if (_state.get() != DownloadHelper.State.Abort) {
                        // URLs are tried in order until one reports a positive length. If none
                        // does, the run ends with NetError added to any bits getFileLength already
                        // set.
                        _arg.targetSize = getFileLength(_arg.sourceUrls[_urlIndex]);
                        while (_arg.targetSize <= 0) {
                            _urlIndex++;
                            if (_urlIndex >= _arg.sourceUrls.length) {
                                _error |= ErrorType.NetError;
                                Finish(false);
                                break;
                            }
                            _arg.targetSize = getFileLength(_arg.sourceUrls[_urlIndex]);
                        }
                        if (_arg.targetSize > 0) {
                            // Split files keep the range given in the arguments. Only a whole-file
                            // download takes its range from the size just found.
                            if (!_arg.GetSplitFile()) {
                                _arg.fromIndex = 0;
                                _arg.toIndex = _arg.targetSize - 1;
                            }

                            CalcTaskCount();
                        }
                    }
                    _asyncOperationCount.decrementAndGet();
                }
            });
        } else {
            CalcTaskCount();
        }
    }

    /**
     * Returns the Content-Length from a HEAD request with 5 s timeouts, or 0 when the path is
     * empty or any exception occurs. On failure it ORs MissingFile for a 404 and NetError
     * otherwise into _error. HttpURLConnection reports a missing length header as -1, which the
     * caller treats like a failure.
     */
    private long getFileLength(String path) {
        if (path == null || "".equals(path))
            return 0;

        HttpURLConnection connection = null;
        //保存响应码，出错时用于区分404
        int tmpResponseCode = -1;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            tmpResponseCode = responseCode;
            // Throwing here routes a 404 into the catch, where the saved code selects MissingFile.
            if (404 == responseCode) throw new FileNotFoundException(path);
            return connection.getContentLength();
        } catch (Exception e) {
            Log.e("Zeus", "[DownloadHelper]getFileLength: ", e.fillInStackTrace());
            if(tmpResponseCode == 404){
                _error |= ErrorType.MissingFile; //文件404问题
            }else{
                _error |= ErrorType.NetError; //网络问题
            }
        } finally {
            if (connection != null) connection.disconnect();
        }

        return 0;
    }

    /**
     * Tries two shortcuts that skip downloading. If the final temp file already has the full size,
     * it goes straight to checkFile. If a units record from an interrupted CombineFiles exists and
     * parses, it restores that unit list and calls TryFinish, which starts the merge again.
     * Returns false when a fresh plan is needed.
     */
    private boolean tryContinueCombineFile() {
        if (getFinalTempFileSize() == _arg.targetSize) { //如果本地保存的临时文件size == 服务器上获取到的size就认为已下载完成
            // RealNeedDownloadSize is still -1 before the first plan, so a fresh instance reports
            // the full target size as received.
            _totalReceived.set(RealNeedDownloadSize <= 0 ? _arg.targetSize : RealNeedDownloadSize);
            executorService.submit(new Runnable() {
                public void run() {
                    checkFile();
                }
            });
            return true;
        }
        boolean doesExit = new File(getUnitsRecordFilePath()).exists();  //判断有没有 相关信息文件
        if (doesExit) {
            _allDownloadUnitList = loadUnitsArrayFromFile();
            if (_allDownloadUnitList != null && _allDownloadUnitList.size() > 0) {  //下载数据信息保存到列表_allDownloadUnitList
                _totalReceived.set(RealNeedDownloadSize <= 0 ? _arg.targetSize : RealNeedDownloadSize);
                TryFinish();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the download plan from the temp files on disk. For example, a 30 MiB whole file with
     * several threads and no temp files gets no unsplit unit and a slice size of 3 MiB. That makes
     * ten slices covering 0..3145727, 3145728..6291455, and so on, all queued, with
     * RealNeedDownloadSize at 30 MiB.
     */
    private void CalcTaskCount() {
        // Cleared on every new plan so that TryFinish can run its finishing step once per plan,
        // including a checksum re-download.
        _isFinishing = false;
        if (tryContinueCombineFile() == true) {
            return;
        }

        //GetFinalTempPath 在支持断点下载的文件则表示下载中的临时文件,下载完成通过checkfile后改名为下载的文件名
        File f1 = new File(GetFinalTempPath(_arg.destPath));
        if (f1.exists()) {
            f1.delete();
        }

        _allDownloadUnitList = new ArrayList<DownloadUnit>();
        _toDownloadUnitQueue = new LinkedBlockingQueue<DownloadUnit>();
        RealNeedDownloadSize = _arg.targetSize;
        _startTime = System.currentTimeMillis();
        // In single-thread mode, slice mode is still chosen when any slice temp file from an
        // earlier multi-thread run exists, so that data is reused.
        boolean useSliceDownload = MaxThreadNum() > 1;
        if (!useSliceDownload) {
            int sliceNum = calcTaskCountWithSliceSize(_arg.targetSize);
            for (int i = 0; i < sliceNum; i++) {
                //如果该分割分数据有存在的临时文件则使用分片下载
                String destPath = getSliceUnitFilePath(_arg.destPath, i);
                File sliceFile = new File(destPath);
                if (sliceFile.exists()){
                    useSliceDownload = true;
                    break;
                }
            }
        }

        String destPath = getUnSliceUnitFilePath(_arg.destPath);
        File unsliceFile = new File(destPath);
        long unsliceFileSize = 0;
        //如果是非分割下载，或者有相关临时文件记录，则走单线程下载，
        if (!useSliceDownload || unsliceFile.exists()) {
            // The unsplit unit covers the whole range under index -1. If its file already has the
            // full size, the unit is done. If the file is shorter, the unit resumes from where the
            // file ends, or in slice mode a non-empty file stays as the first piece and slices
            // cover the rest. A longer file is deleted and counted as zero.
            DownloadUnit dUnit = new DownloadUnit(_arg.sourceUrls, destPath, _arg.fromIndex, _arg.toIndex, -1);
            unsliceFileSize = unsliceFile.length();
            if (unsliceFileSize == dUnit.targetSize()) {
                RealNeedDownloadSize -= unsliceFileSize;
                dUnit.finish = true;
                dUnit.success = true;
                _allDownloadUnitList.add(dUnit);
            } else if (unsliceFileSize <= dUnit.targetSize()) {
                RealNeedDownloadSize -= unsliceFileSize;
                _allDownloadUnitList.add(dUnit);
                // In slice mode the partial unsplit file is kept as a finished unit so that
                // CombineFiles, which sorts it first by its -1 index, uses it as the start of the
                // final file.
                if (useSliceDownload) {
                    //已下载的部分作为第一个分段，剩余部分走分段下载
                    if (unsliceFileSize > 0) {
                        // Marked successful although its file is shorter than its range.
                        // CombineFiles does not compare the first unit's length, and the slices
                        // that follow start right after its last byte.
                        dUnit.finish = true;
                        dUnit.success = true;
                    } else {
                        unsliceFile.delete();
                        _allDownloadUnitList.remove(dUnit);
                    }
                } else {
                    _toDownloadUnitQueue.add(dUnit);
                }
            } else {
                unsliceFileSize = 0;
                unsliceFile.delete();
                if (!useSliceDownload) {
                    _allDownloadUnitList.add(dUnit);
                    _toDownloadUnitQueue.add(dUnit);
                }
            }
        }
        //走分段下载
        if (useSliceDownload) {
            // Only the bytes after the unsplit file are sliced. For example, a 10 MiB target with
            // 4 MiB already in the unsplit file leaves 6 MiB, which gives a slice size of max(0.6
            // MiB, 1 MiB) = 1 MiB and six slices starting at fromIndex + 4 MiB.
            long needSize = _arg.targetSize;
            //该分段下载存在未处理的不分割文件作为分段继续下载
            if (needSize > unsliceFileSize) {
                // If the unsplit file already covers the whole target, no slices are created.
                needSize = needSize - unsliceFileSize;
                //传递到服务器是一个包含开始和结束的闭区间
                long clipFrom = _arg.fromIndex + unsliceFileSize;
                // Both ends are inclusive, matching the HTTP Range header.
                long clipTo = _arg.toIndex;
                _maxClipSize = calcMaxClipSizeWithSliceSize(needSize);  //根据剩余大小计算下载分段大小
                int threadNum = calcTaskCountWithSliceSize(needSize);
                for (int i = 0; i < threadNum; i++) {
                    // The last slice is clamped to the end of the range, so it may be shorter than
                    // _maxClipSize.
                    long toTmp = Math.min(clipTo, clipFrom + _maxClipSize * (i + 1) - 1);
                    long fromTmp = clipFrom + _maxClipSize * i;
                    String destPath1 = getSliceUnitFilePath(_arg.destPath, i);
                    DownloadUnit dUnit1 = new DownloadUnit(_arg.sourceUrls, destPath1, fromTmp, toTmp, i);
                    _allDownloadUnitList.add(dUnit1);
                    long fileSize = dUnit1.getFileSize();
                    // An existing slice file of the exact size is reused as done. A longer one is
                    // deleted and downloaded again. A shorter one is queued and resumes from its
                    // current length.
                    if (fileSize == dUnit1.targetSize()) {
                        RealNeedDownloadSize -= fileSize;
                        dUnit1.finish = true;
                        dUnit1.success = true;
                    } else if (fileSize > dUnit1.targetSize()) { //当前分段的文件大小不一致
                        (new File(destPath1)).delete(); //清除相应临时文件
                        _toDownloadUnitQueue.add(dUnit1);
                    } else {
                        _toDownloadUnitQueue.add(dUnit1);
                        RealNeedDownloadSize -= fileSize;
                    }
                }
            }
        }
        // With an empty queue nothing is dispatched, the running count stays 0, and
        // PrepareDownload goes straight to TryFinish.
        PrepareDownload(null);
    }

    /**
     * A tenth of the size, kept between 1 MiB and 8 MiB. For example, 5 MiB gives 1 MiB, 40 MiB
     * gives 4 MiB and 200 MiB gives 8 MiB.
     */
    public static long calcMaxClipSizeWithSliceSize(long targetSize) {
        return Math.max(Math.min(targetSize / 10, 8 * 1024 * 1024), 1024 * 1024);
    }

    //target > 0
    public static int calcTaskCountWithSliceSize(long targetSize) {
        // Ceiling of size over slice size. For example, 200 MiB gives 25 slices, 5 MiB gives 5,
        // and anything up to 1 MiB (including 0) gives 1. CalcRealDownloadSize uses the same
        // formula to find slice file names.
        long _maxClipSizeTmp = calcMaxClipSizeWithSliceSize(targetSize);
        if (targetSize > _maxClipSizeTmp) {
            return (int) Math.ceil((double) targetSize / _maxClipSizeTmp);
        }
        return 1;
    }

    public static String getUnSliceUnitFilePath(String basePath) {
        return String.format(Locale.getDefault(), "%s%s%d%s", basePath, TempMarkStr, -1, TempExtension); //最后 ".temp"
    }

    public static String getSliceUnitFilePath(String basePath, int index) {
        return String.format(Locale.getDefault(), "%s%sSlice_%d%s", basePath, TempMarkStr, index, TempExtension);
    }

    /**
     * Runs after each unit finishes, with that unit, and when a plan starts or a pause ends, with
     * null. It is synchronized so that concurrent completions do not dispatch past the thread cap.
     * A successful unit puts every finished-but-failed unit back in the queue with a fresh retry
     * count, while a failed unit adds its error bits. When no unit is running afterwards,
     * TryFinish decides whether the run is over.
     */
    private void PrepareDownload(DownloadUnit dUnit) {
        // Raised for the whole call so that IsAborting stays true while dispatching is in
        // progress.
        _asyncOperationCount.incrementAndGet();

        synchronized (this) {
            if (_state.get() != DownloadHelper.State.Abort && !_isComplete) {
                if (dUnit != null) {
                    if (dUnit.success)  //文件大小等都对应
                    {
                        for (int i = 0; i < _allDownloadUnitList.size(); i++) {  //查找没有下载的sourceunit继续下载
                            DownloadUnit u = _allDownloadUnitList.get(i);
                            if (u.finish && !u.success) {
                                u.finish = false;
                                u.retryCount = 0;
                                _toDownloadUnitQueue.add(u);
                            }
                        }
                    } else {
                        _error |= dUnit.error;
                    }
                }

                //Download文件单元，不超过最大Download线程数
                while (_state.get() != DownloadHelper.State.Abort && _toDownloadUnitQueue.size() > 0 && unitFailedCount.get() == 0 && downloadingCount.get() < MaxThreadNum()) {
                    // Download decrements the running count before calling back here, so the unit
                    // that just finished has already given up its slot.
                    final DownloadUnit finalUnit = _toDownloadUnitQueue.poll();
                    downloadingCount.incrementAndGet();
                    //创建新Download线程
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            Download(finalUnit);
                        }
                    });
                }

                if (downloadingCount.get() == 0) {
                    TryFinish();
                }
            }
        }

        _asyncOperationCount.decrementAndGet();
    }

    /**
     * Downloads one unit, one attempt per outer loop pass. Each attempt checks pause and network
     * policy, uses up a retry, appends to the unit's temp file from its current length, and reads
     * until end of stream. The loop ends on success, abort, pause or exhausted retries. After that
     * the unit is either queued again for a resume or reported to PrepareDownload.
     */
    private void Download(DownloadUnit dUnit) {
        _asyncOperationCount.incrementAndGet();

        //      curDownloadSize: 当前临时文件大小
        //      totalDownloadSize: from - to 之间待下载大小

        byte[] buffer = new byte[_streamBufferSize];

        /** 每个DownloadUnit都有自己的最大Download次数 */
        while (_state.get() != DownloadHelper.State.Abort && !dUnit.finish && dUnit.retryCount <= _retryCountLimit) {
            // Checked before each attempt. A Pause leaves the unit unfinished for the requeue step
            // after the loop.
            synchronized (_downloadingCheckLock) {
                if (_state.get() == DownloadHelper.State.Pause) {
                    break;
                } else if (_state.get() == DownloadHelper.State.Downloading) {
                    CheckCarrierDataNetworkAndBackground();
                }
            }

            //本次尝试中已接收的数据量
            long receivedLen = 0;
            long lastFrom = 0L;

            FileOutputStream fos = null;
            InputStream is = null;
            HttpURLConnection con = null;
            File file = null;

            lastFrom = _allReceived.get();

            // Counted before the attempt is made, so early exits such as a bad response code or an
            // already full file also use an attempt.
            dUnit.retryCount++;

            // With the default limit of 2, the third pass lands here and the unit is marked
            // failed.
            if (dUnit.retryCount > _retryCountLimit) { //超过重试次数，标记为下载失败
                dUnit.finish = true;
                dUnit.success = false;
                continue;
            }

            int readLen = 0;
            int responseCode = -1;

            long from = 0;

            try {
                file = new File(dUnit.tempSavePath);
                long curDownloadSize = file.length();
                // The stream opens in append mode, so new bytes go after what the file already
                // holds.
                fos = CreateFileStream(dUnit.tempSavePath);
                long totalDownloadSize = dUnit.to - dUnit.from + 1;
                // A complete file needs no request. An oversized file is deleted so the next
                // attempt starts from empty.
                if (curDownloadSize >= totalDownloadSize) {
                    if (curDownloadSize == totalDownloadSize) {
                        dUnit.finish = true;
                        dUnit.success = true;
                    } else {
                        file.delete();
                    }
                    continue;
                }

                // Only set after a checksum failure, to request the file again with a changed
                // query.
                String path = dUnit.curUrl() + (_hasMD5Retry ? _refreshStr : "");

                URL url = new URL(path);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.setRequestProperty("Connection", "close");
                con.setConnectTimeout(5 * 1000);
                con.setReadTimeout(5 * 1000);

                //继续下载的时候，从临时文件的长度开始下载
                from = dUnit.from + curDownloadSize;
                //设置下载文件的起始地址
                con.setRequestProperty("Range", "bytes=" + from + "-" + (dUnit.to));
                // The Range is inclusive and starts after the bytes on disk. For example, a unit
                // 0..3145727 with 1,000,000 bytes saved asks for bytes=1000000-3145727.
                con.connect();

                responseCode = con.getResponseCode();
                // 206 means the range was honoured. 200 is accepted only when this unit is the
                // whole unsplit file starting at byte 0, because then the full body is exactly the
                // unit. Any other code adds an error bit, moves the unit to its next URL and uses
                // up the attempt.
                if (responseCode == 206) {
                } else if (responseCode == 200 && !_arg.GetSplitFile() && dUnit.from == 0 && dUnit.to == _arg.toIndex) {
                    //服务器忽略Range返回整个文件：丢弃已下载部分，从头写入
                    if (from > 0) {
                        // The body starts at byte 0, so the partial file is reopened without
                        // append to overwrite it from the beginning.
                        fos.close();
                        fos = new FileOutputStream(dUnit.tempSavePath, false);
                    }
                } else { //如果下载资源找不到，则切换到下一个路径
                    if (404 == responseCode) {
                        _error |= ErrorType.MissingFile; //文件404问题
                    } else {
                        _error |= ErrorType.NetError;
                    }
                    dUnit.switchNextUrl();
                    Log.e("Zeus", "[DownloadHelper]responseCode:" + responseCode);
                    continue;
                }
                is = con.getInputStream();

                while (_state.get() != DownloadHelper.State.Abort) {
                    synchronized (_downloadingCheckLock) {
                        if (_state.get() == DownloadHelper.State.Pause) {
                            break;
                        } else if (_state.get() == DownloadHelper.State.Downloading) {
                            CheckCarrierDataNetworkAndBackground();
                        }
                    }

                    // With the limit on, only a tenth of the buffer is read per call, which keeps
                    // throttling steps small.
                    readLen = is.read(buffer, 0, _arg.enableSpeedLimit ? _streamBufferSize / 10 : _streamBufferSize);
                    // read returns -1 at end of stream, which ends the attempt normally.
                    if (readLen <= 0 || _state.get() == DownloadHelper.State.Abort) {
                        break;
                    }

                    receivedLen += readLen;
                    fos.write(buffer, 0, readLen);
                    // Each chunk is flushed so that the file length on disk matches the progress
                    // that a later resume reads.
                    fos.flush();

                    _totalReceived.addAndGet(readLen);
                    _allReceived.addAndGet(readLen);

                    //speed limit
                    if (_arg.enableSpeedLimit){
                        // The window is shared by all threads. Once it passes a tenth of
                        // LimitSpeed within 100 ms, the thread sleeps for the rest of the time
                        // those bytes should take. For example, at 1 MiB/s, 110,000 bytes after 40
                        // ms gives 110000 * 1000 / 1048576 = 104, so it sleeps 104 - 40 = 64 ms.
                        // Other threads wait on the lock meanwhile.
                        synchronized (limitSpeedLock){
                            limitReadBytes.addAndGet(readLen);
                            if (limitReadBytes.get() > LimitSpeed /10) {
                                long elapse = System.currentTimeMillis() - startTime;
                                if (elapse < 100)
                                    Thread.sleep(Math.max(0, limitReadBytes.get() * 1000L / LimitSpeed - elapse));
                                limitReadBytes.set(0);
                                startTime = System.currentTimeMillis();
                            }
                        }
                    }
                }
                fos.flush();
                //仍处于下载中且未取消，才认为本单元下载成功；暂停时保持未完成状态
                if (_state.get() == DownloadHelper.State.Downloading) {
                    // Reaching end of stream while still Downloading counts as success.
                    // CombineFiles later compares each slice's file length with its range.
                    if (_state.get() != DownloadHelper.State.Abort) {
                        dUnit.finish = true;
                        dUnit.success = true;
                    }
                }
            } catch (ConnectException e) {
                // While the network is reported reachable, the unit moves on to the next URL and
                // the attempt still counts. When the network is down, the thread waits 1.5 s
                // before the next attempt.
                if (InternetUtil.IsNetWorkReachable()) {
                    dUnit.switchNextUrl();
                } else {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                _error |= ErrorType.NetError;
                Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (SocketException e) {
                // 连接被重置等情况，本次有数据进展则重置重试次数
                if (receivedLen > 0 || _allReceived.get() > lastFrom) {
                    // An attempt that received data starts the retry budget over, so a unit keeps
                    // retrying as long as each attempt makes progress. Because _allReceived is
                    // shared, bytes from any helper also count.
                    dUnit.retryCount = 0;
                }
                if (404 == responseCode) {
                    _error |= ErrorType.MissingFile; //文件404问题
                } else {
                    _error |= ErrorType.NetError;
                }
                dUnit.switchNextUrl();
                Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (SocketTimeoutException e){
                if (receivedLen > 0 || _allReceived.get() > lastFrom) {
                    dUnit.retryCount = 0;
                }
                if (404 == responseCode) {
                    _error |= ErrorType.MissingFile; //文件404问题
                } else {
                    _error |= ErrorType.NetError;
                }
                dUnit.switchNextUrl();
            } catch (UnknownHostException e) {
                if (InternetUtil.IsNetWorkReachable()) {
                    dUnit.switchNextUrl();
                } else {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                _error |= ErrorType.NetError;
                Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (SSLException e) {
                if (InternetUtil.IsNetWorkReachable()) {
                    dUnit.switchNextUrl();
                } else {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                _error |= ErrorType.NetError;
                Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            }catch (IOException e) {
                if (file != null && readLen > file.getUsableSpace()) { //检测是否硬盘空间不足
                    dUnit.finish = true;
                    dUnit.success = false;
                    _error |= ErrorType.HardDiskFull;
                    Log.e("Zeus", "[DownloadHelper]" + "HardDiskFullException");
                } else {
                    _error |= ErrorType.IOException;
                    Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }
            }catch (Exception e) {
                _error |= ErrorType.Exception;
                Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            }finally {
                //当前分段文件下载完成后，终结生成的网络对象
                if (con != null) con.disconnect();
                // Both streams are closed on every path, so the next attempt reads a fresh file
                // length.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }
            }
        }

        // Released before the requeue or callback so that PrepareDownload sees a free slot and can
        // reach TryFinish when this was the last unit.
        downloadingCount.decrementAndGet();

        //如果是暂停（中间等待操作），则保持未完成的状态，等待继续操作，_allDownloadUnitList（待完成对象）也无需改变
        if (_state.get() == DownloadHelper.State.Pause) {
            // Reset so that the unit resumes from its file length with a full retry budget once
            // PrepareDownload(null) runs after the pause ends.
            dUnit.finish = false;
            dUnit.success = false;
            dUnit.retryCount = 0;
            _toDownloadUnitQueue.add(dUnit);
        } else if (_state.get() != DownloadHelper.State.Abort) {
            if (dUnit.success) //文件大小等匹配
            {
                // One success clears the failure count, which lets PrepareDownload dispatch again.
                unitFailedCount.set(0);
            } else {
                unitFailedCount.incrementAndGet(); //文件大小等不匹配
            }

            PrepareDownload(dUnit);
        }

        _asyncOperationCount.decrementAndGet();
    }

    /**
     * 是否需要暂停Download给予用户提示（切换到后台/使用流量网络）
     */
    private void CheckCarrierDataNetworkAndBackground() {
        // Runs at most once per 333 ms, using a shared timestamp. The two allow flags select the
        // rule: background only, carrier data only, both, or neither. A rule that starts a pause
        // also submits a watcher that calls this method every 333 ms while paused. When the
        // condition clears, the state goes back to Downloading and PrepareDownload(null)
        // dispatches the units Download put back in the queue.
        if (System.currentTimeMillis() - _carrierDataNetworkCheckTimer > 333) {
            _carrierDataNetworkCheckTimer = System.currentTimeMillis();

            // Nothing is restricted, so this branch can only end an earlier pause, for example
            // after the flags were changed during one.
            if (_allowDownloadInBackground && _allowCarrierDataNetworkDownload) {
                if (_state.get() == DownloadHelper.State.Pause) {
                    _state.set(DownloadHelper.State.Downloading);
                    PrepareDownload(null);
                }
            } else if (!_allowDownloadInBackground && _allowCarrierDataNetworkDownload) {
                // Pauses when the app is in the background and resumes when it returns to the
                // foreground.
                boolean isBackground = BackgroundUtil.IsBackGround();
                if (_state.get() == DownloadHelper.State.Downloading && isBackground) {
                    _state.set(DownloadHelper.State.Pause);
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            while (_state.get() == DownloadHelper.State.Pause) {
                                CheckCarrierDataNetworkAndBackground();
                                try {
                                    Thread.sleep(333);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if (_state.get() == DownloadHelper.State.Pause && !isBackground) {
                    _state.set(DownloadHelper.State.Downloading);
                    PrepareDownload(null);
                }
            } else if (_allowDownloadInBackground && !_allowCarrierDataNetworkDownload) {
                // Pauses on a carrier data network and resumes when the network changes.
                final boolean isCarrierDataNetwork = InternetUtil.IsCarrierDataNetwork();
                if (_state.get() == DownloadHelper.State.Downloading && isCarrierDataNetwork) {
                    _state.set(DownloadHelper.State.Pause);

                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            while (_state.get() == DownloadHelper.State.Pause) {
                                CheckCarrierDataNetworkAndBackground();
                                try {
                                    Thread.sleep(333);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if (_state.get() == DownloadHelper.State.Pause && !isCarrierDataNetwork) {
                    _state.set(DownloadHelper.State.Downloading);
                    PrepareDownload(null);
                }
            } else if (!_allowDownloadInBackground && !_allowCarrierDataNetworkDownload) {
                boolean isBackground = BackgroundUtil.IsBackGround();
                final boolean isCarrierDataNetwork = InternetUtil.IsCarrierDataNetwork();
                // Pauses when either condition holds and resumes only when both have cleared.
                if (_state.get() == DownloadHelper.State.Downloading &&
                        (isBackground || isCarrierDataNetwork)) {
                    _state.set(DownloadHelper.State.Pause);
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            while (_state.get() == DownloadHelper.State.Pause) {
                                CheckCarrierDataNetworkAndBackground();
                                try {
                                    Thread.sleep(333);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } else if (_state.get() == DownloadHelper.State.Pause && !isBackground && !isCarrierDataNetwork) {
                    _state.set(DownloadHelper.State.Downloading);
                    PrepareDownload(null);
                }
            }
        }
    }

    private void TryFinish() {
        // With a failure pending, this does not wait for the other units. The success check below
        // then fails the run.
        if (unitFailedCount.get() > 0) {
        } else {
            //还有DownloadUnit没有Download,并且没有Download结束
            for (int i = 0; i < _allDownloadUnitList.size(); i++) {
                // Any unfinished unit means the run is still going, so it returns without doing
                // anything.
                if (!_allDownloadUnitList.get(i).finish) {
                    return;
                }
            }
        }

        // Lets only the first caller per plan finish the run.
        if (_isFinishing)
            return;
        _isFinishing = true;
        _endTime = System.currentTimeMillis();

        //Download结束，校验是否全部成功
        for (int i = 0; i < _allDownloadUnitList.size(); i++) {
            // A single failed unit fails the whole run, and the temp files stay on disk for a
            // later resume.
            if (!_allDownloadUnitList.get(i).success) {
                Finish(false);
                return;
            }
        }
        // After an Abort, neither the merge nor the callback happens.
        if (_state.get() != DownloadHelper.State.Abort) {
            executorService.submit(new Runnable() {
                public void run() {
                    boolean combineSuccess = CombineFiles();
                    if (_state.get() != DownloadHelper.State.Abort) {
                        if (combineSuccess) {
                            checkFile();
                        } else {
                            Finish(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Verifies the final temp file according to checkAlgorithmType: 0 skips the check, 1 compares
     * MD5, 2 compares CRC32, and any other value counts as a failed check. A pass renames the file
     * and reports success. The first failure deletes the file and downloads everything again with
     * a changed query, and a second failure reports failure.
     */
    private void checkFile() {
        _asyncOperationCount.incrementAndGet();

        boolean checkPassed = false;
        if (_arg.checkAlgorithmType == 0) { //默认不校验
            checkPassed = true;
            SaveFile();
            _error = ErrorType.None;
            Finish(true);
        } else {
            // Any value other than 1 or 2 leaves checkPassed false, so it takes the failure path.
            if (_arg.checkAlgorithmType == 1) { //MD5
                checkPassed = checkMD5();
            } else if (_arg.checkAlgorithmType == 2) { //CRC32
                checkPassed = checkCrc32();
            }
            if (!IsAbort()) {
                if (checkPassed) { //校验没出错继续
                    SaveFile();  //改名 到指定目录
                    _error = ErrorType.None;
                    Finish(true); //回调指定接口
                } else {
                    _error |= ErrorType.CheckFail;
                    File f = new File(GetFinalTempPath(_arg.destPath));
                    f.delete(); //校验失败删除下载的文件
                    if (!_hasMD5Retry) { //只重试一次 校验错误
                        _hasMD5Retry = true;
                        Calendar calendar = Calendar.getInstance();
                        // Year, month, day, hour and minute are joined without padding, so the
                        // query changes at most once a minute.
                        _refreshStr = "?Time=" + calendar.get(Calendar.YEAR) + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.DATE) + calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE);
                        _totalReceived.set(0);
                        _startTime = _endTime = 0;

                        // The final temp file was just deleted, and CombineFiles removed the
                        // record and slice files when it succeeded, so this plans a full download.
                        CalcTaskCount(); //重新下载
                    } else {
                        Finish(false);
                    }
                }
            }
        }

        _asyncOperationCount.decrementAndGet();
    }

    private boolean checkMD5() {
        boolean checkPassed = true;
        // An empty expected MD5 passes, while an empty computed one fails. The comparison is a
        // case-sensitive String.equals.
        if (_arg.md5 == null || "".equals(_arg.md5)) {
            checkPassed = true;
        } else {
            String tmpMd5 = CheckAlgorithmUtil.getMD5FromFile(GetFinalTempPath(_arg.destPath)); //计算下载后的本地文件md5
            if (tmpMd5 == null || "".equals(tmpMd5)) {
                checkPassed = false;
            } else if (tmpMd5.equals(_arg.md5)) { //计算的下载文件MD5和服务器提供的MD5比对
                checkPassed = true;
            } else {
                checkPassed = false;
            }
        }
        return checkPassed;
    }

    private boolean checkCrc32() {
        boolean checkPassed = true;
        // An expected CRC32 of 0 skips the check, while a computed value of 0 counts as a failure.
        if (_arg.crc32 == 0) {
            checkPassed = true;
        } else {
            int tmpCrc32 = CheckAlgorithmUtil.getCrc32FromFile(GetFinalTempPath(_arg.destPath));
            if (tmpCrc32 == 0) {
                checkPassed = false;
            } else if (tmpCrc32 == _arg.crc32) {
                checkPassed = true;
            } else {
                checkPassed = false;
            }
        }
        return checkPassed;
    }

    /**
     * 获取最终临时文件的大小，该文件完成后重命名为实际文件路径
     */
    private long getFinalTempFileSize() {
        // Returns 0 both for a missing file and for an empty one.
        File f = new File(GetFinalTempPath(_arg.destPath));
        if (f.exists()) {
            return f.length();
        } else {
            return 0;
        }
    }

    /**
     * For example, "a.bin" becomes "a.bin.finalTemp". Verified data is renamed from here to the
     * destination path.
     */
    private static String GetFinalTempPath(String destPath) {
        return destPath + ".finalTemp";
    }

    /**
     * JSON list of units that CombineFiles writes before merging, so an interrupted merge can
     * resume.
     */
    private String getUnitsRecordFilePath() {
        return _arg.destPath + ".unitsRecordFile";
    }

    /**
     * 文件下载完成后的回调，
     */
    private void Finish(boolean success) {
        // A notification is shown only for a standalone task while the app is in the background,
        // and only when its text is non-empty. The callback always runs and executes on the
        // calling pool thread.
        if (!_arg.isGroupTask && BackgroundUtil.IsBackGround()) {
            if (success) {
                if (_arg.sucNotificationStr != null && !_arg.sucNotificationStr.equals(""))
                    NotificationUtil.ShowNotification(_arg.sucNotificationStr);
            } else {
                if (_arg.failNotificationStr != null && !_arg.failNotificationStr.equals(""))
                    NotificationUtil.ShowNotification(_arg.failNotificationStr);
            }
        }
        _state.set(DownloadHelper.State.None);
        _isComplete = true;
        _arg.OnComplete(success);
    }

    private Boolean CombineFiles() {
        _asyncOperationCount.incrementAndGet();

        boolean success = true;

        // An empty unit list cannot be merged and is reported as a combine error.
        if (_allDownloadUnitList.size() == 0) {
            Log.e("Zeus", "[DownloadHelper] combine file error _allDownloadUnitList.size() == 0;" + _arg.destPath);
            _error |= ErrorType.CombineFile;
            success = false;
        }

        long curFinalSize = 0;
        if (success) {
            // Sorting by index puts the unsplit unit (-1) first, then the slices in order, which
            // is byte order.
            Collections.sort(_allDownloadUnitList);  //根据index按从小到大排序
            // Written before any data moves so that tryContinueCombineFile can restore this list
            // if the merge is interrupted.
            saveUnitsArrayToFile();  //保存下载文件的信息（路径种类）到文件中去

            curFinalSize = getFinalTempFileSize();  //当前临时文件大小
            // On a fresh merge the first unit's file is moved into place by rename instead of
            // being copied. An existing final temp file means an earlier merge already got past
            // this step.
            if (curFinalSize == 0) {
                File f1 = new File(GetFinalTempPath(_arg.destPath)); //临时文件
                if (f1.exists())
                    f1.delete();

                File f2 = new File(_allDownloadUnitList.get(0).tempSavePath);
                f2.renameTo(f1);
            }
        }

        FileInputStream fis = null;
        // With a single unit, the renamed file is already the whole result.
        if (success && _allDownloadUnitList.size() > 1) {
            if (curFinalSize > 0) {
                // On resume, what the final file holds beyond the first unit shows how much of the
                // later units was already appended. For example, with 3 MiB units and a 7 MiB
                // final file, 4 MiB remain to account for.
                curFinalSize -= _allDownloadUnitList.get(0).targetSize();
            }

            FileOutputStream fos = null;
            File file = null;
            int len = 0;
            try {
                String tmpSavePath = GetFinalTempPath(_arg.destPath);
                file = new File(tmpSavePath);
                byte[] buffer = new byte[_streamBufferSize];
                fos = CreateFileStream(tmpSavePath);

                for (int i = 1; i < _allDownloadUnitList.size(); i++) {
                    if (IsAbort()) {
                        success = false;
                        break;
                    }
                    //按顺序合并临时文件，拼接为下载文件
                    DownloadUnit unit = _allDownloadUnitList.get(i);

                    // Continuing that example, the next 3 MiB unit is skipped and 1 MiB remains,
                    // so the unit after it skips its first 1 MiB and appends only its last 2 MiB.
                    if (curFinalSize >= unit.targetSize()) {
                        curFinalSize -= unit.targetSize();
                        unit.deleteTempFile();
                        continue;
                    }

                    long fileSize = unit.getFileSize();
                    // Each slice must match its range exactly. A mismatch deletes it and fails the
                    // merge, and the cleanup below then removes everything so the next run starts
                    // over.
                    if (fileSize != unit.targetSize()) {
                        success = false;
                        Log.e("Zeus", "[DownloadHelper] combine file but length(" + fileSize + ") not match:" + unit.tempSavePath);
                        _error |= ErrorType.CombineFile;
                        unit.deleteTempFile();
                        break;
                    }

                    fis = unit.getReadStream();
                    // getReadStream returns null for a missing file rather than throwing.
                    if (fis == null) {
                        success = false;
                        _error |= ErrorType.CombineFile;
                        break;
                    }

                    if (curFinalSize > 0) {
                        fis.skip(curFinalSize);
                        curFinalSize = 0;
                    }

                    // Copies in buffer-sized chunks and checks for Abort before each read and each
                    // write.
                    while (true) {
                        if (!success) break;
                        if (IsAbort()) {
                            success = false;
                            break;
                        }
                        len = fis.read(buffer, 0, buffer.length);
                        if (len > 0) {
                            if (IsAbort())
                            {
                                success = false;
                                break;
                            }
                            fos.write(buffer, 0, len);
                        } else {
                            break;
                        }
                    }

                    fis.close();

                    // Each source file is deleted only after all its bytes are appended, so an
                    // interrupted merge can still find the data.
                    if (!success) break;

                    unit.deleteTempFile();
                }
                fos.flush();
                fos.close();
            } catch (IOException e) {
                success = false;
                if (file != null && len > file.getUsableSpace()) {
                    _error |= ErrorType.HardDiskFull;
                    Log.e("Zeus", "[DownloadHelper]" + "HardDiskFullException");
                }
                _error |= ErrorType.CombineFile;
                Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (Exception e) {
                success = false;
                _error |= ErrorType.CombineFile;
                Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }
            }
        }

        // On success the record and slice files are removed. The first unit's file is already gone
        // because it was renamed. A combine error also removes the final temp file so the next run
        // plans from scratch, while an abort leaves all files in place for a resume.
        if (success) {
            deleteUnitsArrayRecordFile();  //相关文件信息都删除
            for (int i = 1; i < _allDownloadUnitList.size(); i++) {
                _allDownloadUnitList.get(i).deleteTempFile();
            }
        } else if ((_error & ErrorType.CombineFile) != 0) {
            deleteUnitsArrayRecordFile();
            for (int i = 1; i < _allDownloadUnitList.size(); i++) { //将原来的各个文件都删除，重新开始
                _allDownloadUnitList.get(i).deleteTempFile();
            }
            File f1 = new File(GetFinalTempPath(_arg.destPath));
            if (f1.exists())
                f1.delete();
        }

        _asyncOperationCount.decrementAndGet();

        return success;
    }

    /**
     * 将文件分段下载列表全部写入到文件中保存
     */
    private void saveUnitsArrayToFile() {
        // Removes the old record first, so the file holds only the current list. Write and JSON
        // errors are only logged, and the merge goes on without a record.
        deleteUnitsArrayRecordFile();

        OutputStreamWriter writer = null;
        FileOutputStream output = null;
        try {
            output = CreateFileStream(getUnitsRecordFilePath());
            writer = new OutputStreamWriter(output);
            writer.write(units2Json());
            writer.flush();
            writer.close();
            output.flush();
            output.close();
        } catch (IOException e) {
            Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
        } catch (JSONException e) {
            Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                }
            }
        }
    }

    private void deleteUnitsArrayRecordFile() {
        File file = new File(getUnitsRecordFilePath());
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 获取文件分段下载的列表，如果为空就删除记录的文件信息并且返回null
     */
    List<DownloadUnit> loadUnitsArrayFromFile() {
        // Reads the record one character at a time with the platform default charset and parses it
        // with json2Units. A missing file, an I/O error or a parse error falls through to delete
        // the record and return null.
        File file = new File(getUnitsRecordFilePath()); //下载的文件信息
        FileInputStream input = null;
        InputStreamReader reader = null;
        if (file.exists()) {
            try {
                input = new FileInputStream(file);
                reader = new InputStreamReader(input);
                StringBuffer strBuffer = new StringBuffer();
                int ch = -1;
                while ((ch = reader.read()) != -1) {
                    strBuffer.append((char) ch);
                }
                reader.close();
                List<DownloadUnit> units = json2Units(strBuffer.toString()); //json字符串转成下载单元列表
                return units;
            } catch (IOException e) {
                Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } catch (JSONException e) {
                Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e("Zeus", "[DownloadHelper]" + e.toString(), e.fillInStackTrace());
                    }
                }
            }
        }

        //读取或解析出错，删除未结束的Record文件，返回Null，重新Download
        deleteUnitsArrayRecordFile();
        // Callers treat null like an absent record and build a new plan.
        return null;
    }

    /**
     * 重命名最终保存的文件
     */
    private void SaveFile() {
        // Any existing file at the destination is deleted, then the final temp file is renamed
        // onto that path.
        String tmpSavePath = GetFinalTempPath(_arg.destPath);
        File pathFile = new File(_arg.destPath);
        if (pathFile.exists())
            pathFile.delete();

        File tmpfile = new File(tmpSavePath);
        tmpfile.renameTo(pathFile);
    }

    /**
     * Always opens in append mode. Download relies on this to resume after existing bytes, and
     * CombineFiles relies on it to add slices after the renamed first unit.
     */
    private FileOutputStream CreateFileStream(String path) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            createParentPath(file);
            file.createNewFile();
        }

        return new FileOutputStream(path, true);
    }

    /**
     * 创建文件目录
     */
    private static void createParentPath(File file) {
        // mkdirs creates the whole chain at once, so the recursive call finds its parent already
        // there and stops.
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
            createParentPath(parentFile);
        }
    }

    /**
     * 停止Download
     */
    public void Abort() {
        // Only the flag changes. Workers notice it at their next loop check, and IsAborting
        // reports true until their operation count drops to zero.
        _state.set(DownloadHelper.State.Abort);
    }

    /**
     * 检测是否在停止Download中，在做收尾操作
     * @return
     */
    public boolean IsAborting() {
        // True while aborted but some tracked operation (size lookup, dispatch, download, combine
        // or check) is still running.
        return _state.get() == DownloadHelper.State.Abort && _asyncOperationCount.get() > 0;
    }

    /**
     * 检测是否停止了Download
     * @return
     */
    public boolean IsAbort() {
        return _state.get() == DownloadHelper.State.Abort;
    }

    public void SetAllowDownloadInBackground(boolean allow) {
        _allowDownloadInBackground = allow;
    }

    public void SetAllowCarrierDataNetworkDownload(boolean allow) {
        _allowCarrierDataNetworkDownload = allow;
    }

    public void SetSucNotificationStr(String notificationStr) {
        _arg.sucNotificationStr = notificationStr;
    }

    public void SetFailNotificationStr(String notificationStr) {
        _arg.failNotificationStr = notificationStr;
    }

    /**
     * Estimates the bytes still to fetch from the temp files on disk, without any network access.
     * Files longer than the target are not subtracted. For example, a 20 MiB target gives ten 2
     * MiB slice names, and slice 0 with 2 MiB plus slice 1 with 1 MiB leaves 17 MiB. A missing
     * parent folder returns the full target size.
     */
    public static long CalcRealDownloadSize(String filePath, long targetSize) {
        File f1 = new File((new File(filePath)).getParent()); //所在文件夹路径
        if (!f1.exists()) { //路径不存在则默认目标size
            return targetSize;
        }

        long downloadSize = targetSize;
        String finalPath = GetFinalTempPath(filePath);
        File finalFile = new File(finalPath);
        if (finalFile.exists()) {
            long size = finalFile.length();
            // A final temp file longer than the target is treated as no progress.
            if (size > targetSize) {
                downloadSize = targetSize;
            } else {
                downloadSize = targetSize - size;
            }
        }
        if (downloadSize < 0) {
            return 0;
        }
        String unSlicePath = getUnSliceUnitFilePath(filePath);
        File unSliceFile = new File(unSlicePath);
        if (unSliceFile.exists()) {
            long unSliceFileSize = unSliceFile.length();
            if (unSliceFileSize <= targetSize) {
                downloadSize -= unSliceFileSize;
            }
        }
        if (downloadSize < 0) {
            return 0;
        }
        // Slice names are looked up for a layout over the full target, which matches the slices
        // CalcTaskCount creates when no unsplit file is present.
        int sliceNum = calcTaskCountWithSliceSize(targetSize);
        for (int i = 0; i < sliceNum; i++) {
            String sliceFilePath = getSliceUnitFilePath(filePath, i);
            File sliceFile = new File(sliceFilePath);
            if (sliceFile.exists()) {
                long sliceFileSize = sliceFile.length();
                if (sliceFileSize <= targetSize) {
                    downloadSize -= sliceFileSize;
                }
            }
        }
        if (downloadSize >= 0) {
            return downloadSize;
        }

        return 0;
    }

    /**
     * The JSON has the form
     * {"units":[{"TempSavePath","From","To","Index","Finish","Success","urls":[{"url"}]}]}. Retry
     * counts, error bits and the current URL position are not saved.
     */
    private String units2Json() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < _allDownloadUnitList.size(); i++) {
            DownloadUnit du = _allDownloadUnitList.get(i);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("TempSavePath", du.tempSavePath);  //下载文件临时存储路径
            jsonObject.put("From", du.from);
            jsonObject.put("To", du.to);
            jsonObject.put("Index", du.index); //非分割下载单元的index为-1
            jsonObject.put("Finish", du.finish);
            jsonObject.put("Success", du.success);

            JSONArray jsonArray2 = new JSONArray();
            for (int j = 0; j < du.sourceUrl.length; j++) {
                JSONObject object = new JSONObject();
                object.put("url", du.sourceUrl[j]);
                jsonArray2.put(object);
            }
            jsonObject.put("urls", jsonArray2);

            jsonArray.put(jsonObject);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("units", jsonArray);

        return jsonObject.toString();
    }

    /**
     * Rebuilds units from units2Json's output with the URL position at the first URL and a zero
     * retry count. A missing key throws JSONException, which loadUnitsArrayFromFile catches.
     */
    private List<DownloadUnit> json2Units(String json) throws JSONException {
        List<DownloadUnit> units = new ArrayList<DownloadUnit>();

        JSONObject jsonObject = new JSONObject(json);
        JSONArray jsonArray = jsonObject.getJSONArray("units");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject unitObject = jsonArray.getJSONObject(i);

            String ts = unitObject.getString("TempSavePath");
            long fi = unitObject.getLong("From");
            long to = unitObject.getLong("To");
            int index = unitObject.getInt("Index");
            boolean _Finish = unitObject.getBoolean("Finish");
            boolean _Success = unitObject.getBoolean("Success");

            JSONArray jsonArray2  = unitObject.getJSONArray("urls");
            String urls[] = new String[jsonArray2.length()];
            for (int j = 0; j < jsonArray2.length(); j++) {
                JSONObject object = jsonArray2.getJSONObject(j);
                urls[j] = object.getString("url");
            }

            DownloadUnit unit = new DownloadUnit(urls, ts, fi, to, index);
            unit.finish = _Finish;
            unit.success = _Success;

            units.add(unit);
        }

        return units;
    }

    /**
     * Values stored in _state. StartDownLoad sets Downloading, the background and network check
     * switches between Downloading and Pause, Abort sets Abort, and Finish returns it to None.
     */
    private interface State {
        int None = 0;
        int Downloading = 1;
        int Pause = 2;
        int Abort = 3;
    }

    /**
     * Each error is a separate bit, so _error can hold several at once, and TopPriorityError
     * returns the highest one set.
     */
    private interface ErrorType {
        int None = 0;
        int NetError = 1;
        int IOException = 2;
        int Exception = 4;
        int CombineFile = 8;
        int MissingFile = 16;
        int HardDiskFull = 32;
        int CheckFail = 64;
    }

    /**
     * One inclusive byte range saved to its own temp file. Index -1 marks the unsplit unit, and
     * slices count up from 0. Units sort by index.
     */
    private class DownloadUnit implements Comparable<DownloadUnit> {
        public String[] sourceUrl;
        public String tempSavePath;
        public long from;
        public long to;
        //DownloadUnit的编号，用于排序
        public int index;
        //本Download单元是否Download完成，不论是否Success
        public volatile boolean finish = false;
        //本Download单元否Download成功
        public volatile boolean success = false;
        //本Download单元总共进行了多少次Download尝试
        public int retryCount = 0;
        public int error = 0;

        /**
         * Each unit rotates through the URLs on its own, starting at the first one, separately
         * from the helper's _urlIndex used for the size lookup.
         */
        private int _urlIndex = 0;

        public DownloadUnit(String[] urls, String save, long f, long t, int i) {
            sourceUrl = urls;
            tempSavePath = save;
            from = f;
            to = t;
            index = i;
        }

        /**
         * Download数据目标大小 单位byte(字节)
         */
        public long targetSize() {
            // Both ends are inclusive. For example, 0..3145727 is 3145728 bytes.
            return to - from + 1;
        }

        /**
         * 检索该Download对象的本地Temp文件数据大小
         * @return
         */
        public long getFileSize() {
            File unitFile = new File(tempSavePath);
            if (unitFile.exists()) {
                return unitFile.length();
            } else {
                return 0;
            }
        }

        /**
         * 当前使用的Download地址，如果Download失败尝试切换Download地址
         * @return
         */
        public String curUrl() {
            return sourceUrl[_urlIndex];
        }

        public void switchNextUrl() {
            // Wraps around, so with three URLs the index goes 0, 1, 2, 0.
            _urlIndex = (_urlIndex + 1) % sourceUrl.length;
        }

        /**
         * 文件读取流对象
         * @return
         * @throws FileNotFoundException
         */
        public FileInputStream getReadStream() throws FileNotFoundException {
            // Returns null instead of throwing for a missing file, which CombineFiles treats as a
            // combine error.
            File unitFile = new File(tempSavePath);
            if (unitFile.exists()) {
                return new FileInputStream(tempSavePath);
            } else {
                Log.e("Zeus", "Can't get read stream:" + tempSavePath);
                return null;
            }
        }

        /**
         * 删除临时保存的分段Download文件
         */
        public void deleteTempFile() {
            File unitFile = new File(tempSavePath);
            if (unitFile.exists()) {
                unitFile.delete();
            }
        }

        /**
         * Subtraction is enough here, since indices are small numbers starting at -1.
         */
        @Override
        public int compareTo(DownloadUnit another) {
            return index - another.index;
        }
    }
}
