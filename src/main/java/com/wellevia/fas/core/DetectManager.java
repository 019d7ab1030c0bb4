/*
 * Runs the SDK's lifecycle as a single shared instance: init and startDetect queue their work on
 * one background looper, and every result is delivered through callbacks posted to the main
 * looper. A successful init stores the application context and credentials and hands them to
 * FaceUi; only after that does startDetect give each launch a new index, store its callbacks under
 * that index, and start FaceActivity with the index and credentials as extras. The activity side
 * registers an ActivityHandle through setCloseCallback so that closeDetect can close it, and it
 * can fetch its callbacks with removeDetect.
 */
package com.wellevia.fas.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.wellevia.fas.DetectCallback;
import com.wellevia.fas.InitCallback;
import com.wellevia.fas.OnUserCloseDetectCallback;
import com.wellevia.fas.ui.FaceActivity;
import com.wellevia.fas.ui.FaceUi;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.HashMap;

public class DetectManager {
    /**
     * Holds the two callbacks of one launched detection; it is stored in pendingDetects under its
     * detect index and handed back once by removeDetect.
     */
    public static class DetectRequest {
        private final DetectCallback detectCallback;
        private final OnUserCloseDetectCallback userCloseCallback;

        DetectRequest(DetectCallback detectCallback, OnUserCloseDetectCallback userCloseCallback) {
            this.detectCallback = detectCallback;
            this.userCloseCallback = userCloseCallback;
        }
        public DetectCallback getDetectCallback() {
            return detectCallback;
        }

        public OnUserCloseDetectCallback getUserCloseCallback() {
            return userCloseCallback;
        }
    }

    /**
     * The JVM runs this holder's static initializer once, on the first getInstance call, so the
     * worker thread is started then and only one DetectManager ever exists.
     */
    private static class SingletonHolder {
        private static final DetectManager instance = new DetectManager();
    }

    /**
     * Every InitCallback and DetectCallback call is posted here, so callers receive results on the
     * main thread even though the checks run on the worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * init and startDetect both post to this single-thread looper, so their checks and state
     * changes run one after another in the order they were called.
     */
    private final Handler workHandler;

    private Context context;
    private String appId;
    private String priKey;

    private boolean initialized = false;
    private boolean debug = false;
    /**
     * Starts at -1 and is incremented before use, so the first detection gets index 0.
     */
    private int detectIndex = -1;

    /**
     * An entry is added for each launched detection and removed by removeDetect, or straight away
     * when the activity cannot be started.
     */
    private final HashMap<Integer, DetectRequest> pendingDetects = new HashMap<>();
    /**
     * Handle of the FaceActivity registered most recently through setCloseCallback; closeDetect
     * uses it and then clears it.
     */
    private ActivityHandle closeCallback;

    /**
     * Keeps only a weak reference, so this handle does not keep a finished activity alive; close
     * does nothing once the activity has been collected.
     */
    public static class ActivityHandle {
        WeakReference<FaceActivity> activityRef;

        public ActivityHandle(FaceActivity activity) {
            activityRef = new WeakReference<FaceActivity>(activity);
        }

        public void close() {
            final FaceActivity activity = activityRef.get();
            if (activity != null) {
                activity.close();
            }
        }
    }

    public static DetectManager getInstance() {
        return SingletonHolder.instance;
    }

    private DetectManager() {
        HandlerThread faceThread = new HandlerThread("FasSDK");
        faceThread.start();
        workHandler = new Handler(faceThread.getLooper());
    }

    public synchronized boolean isDebug() {
        return debug;
    }

    /**
     * 设置 Debug 模式
     * @param debug true:打印sdk日志
     */
    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns null when the index was never stored or was already removed, so a second call with
     * the same index gets null.
     */
    public synchronized DetectRequest removeDetect(int detectIndex) {
        return pendingDetects.remove(detectIndex);
    }

    /**
     * Does nothing before init has succeeded or when no handle is registered; clearing the handle
     * after closing makes repeated calls no-ops.
     */
    public synchronized void closeDetect() {
        if (debug) {
            Log.d("FAS_SDK", "closeDetect, index:" + detectIndex);
        }

        if (initialized && closeCallback != null) {
            closeCallback.close();
            closeCallback = null;
        }
    }

    /**
     * 初始化
     * @param context 上下文
     * @param appId 接入编号(必填)
     * @param priKey 对应的私钥(必填)
     * @param initCallback 初始化结果回调
     */
    public void init(Context context, String appId, String priKey, InitCallback initCallback) {
        // Returns at once; the outcome arrives later on the main thread through initCallback. A
        // call made after a successful init returns without invoking any callback.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (initialized) {
                    return;
                }

                if (context == null) {
                    if (debug) {
                        Log.d("FAS_SDK", "init, context is null");
                    }

                    if (initCallback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                initCallback.onInitFailed(ErrorCode.INIT_FAILED_CONTEXT.getCode(), ErrorCode.INIT_FAILED_CONTEXT.getMessage());
                            }
                        });
                    }
                    return;
                }
                // TextUtils.isEmpty is true for both null and "", so a missing appId or priKey
                // fails with INIT_FAILED (1000001).
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(priKey)) {
                    if (debug) {
                        Log.d("FAS_SDK", "init, appId or priKey is empty");
                    }

                    if (initCallback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                initCallback.onInitFailed(ErrorCode.INIT_FAILED.getCode(), ErrorCode.INIT_FAILED.getMessage());
                            }
                        });
                    }
                    return;
                }

                // The application context is kept rather than the caller's context; startDetect
                // later builds its Intent from it.
                DetectManager.this.context = context.getApplicationContext();
                DetectManager.this.appId = appId;
                DetectManager.this.priKey = priKey;

                FaceUi.init(DetectManager.this.context, DetectManager.this.appId, DetectManager.this.priKey, DeviceInfo.buildDeviceInfo(DetectManager.this.context));
                // Set only after FaceUi.init returns, and on the same worker thread that runs
                // startDetect, so a startDetect queued behind init sees the finished setup.
                initialized = true;
                if (debug) {
                    Log.d("FAS_SDK", "init success");
                }

                if (initCallback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initCallback.onInitSuccess();
                        }
                    });
                }
            }
        });
    }

    /**
     * fas授信 startDetect
     * @param ticket fas授信ticket(必填)
     * @param detectCallback 检测结果回调
     * @param userCloseCallback 用户关闭
     */
    public void startDetect(final String ticket, final DetectCallback detectCallback, final OnUserCloseDetectCallback userCloseCallback) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checks run in this order: not initialized gives NO_INIT (1000003), null
                // callbacks in debug mode throw, and an empty ticket gives TICKET_INVALID
                // (1000102).
                if (!initialized) {
                    if (debug) {
                        Log.d("FAS_SDK", "startDetect no init");
                    }

                    if (detectCallback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                detectCallback.onFailed(ErrorCode.NO_INIT.getCode(), ErrorCode.NO_INIT.getMessage());
                            }
                        });
                    }
                    return;
                }

                // In debug mode a null callback throws InvalidParameterException on the worker
                // thread instead of being reported. Outside debug mode null callbacks are
                // accepted, and failures are then simply not reported.
                if (debug && detectCallback == null) {
                    throw new InvalidParameterException("startDetect参数无效，detectCallback is null");
                }

                if (debug && userCloseCallback == null) {
                    throw new InvalidParameterException("startDetect参数无效，onUserCloseDetectCallback is null");
                }

                if (TextUtils.isEmpty(ticket)) {
                    if (debug) {
                        Log.d("FAS_SDK", "startDetect, ticket is null or empty");
                    }
                    if (detectCallback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                detectCallback.onFailed(ErrorCode.TICKET_INVALID.getCode(), ErrorCode.TICKET_INVALID.getMessage());
                            }
                        });
                    }
                    return;
                }

                // SingletonHolder.instance is this object, so this block takes the same monitor as
                // the synchronized methods, and the index increment, map insert and launch cannot
                // interleave with removeDetect or closeDetect.
                synchronized (SingletonHolder.instance) {
                    DetectRequest request = new DetectRequest(detectCallback, userCloseCallback);
                    // Each launch gets a fresh index, for example -1 becomes 0 and then 1 on the
                    // next call; an index is never reused, even after a failed launch.
                    detectIndex++;
                    pendingDetects.put(detectIndex, request);

                    if (debug) {
                        Log.d("FAS_SDK", "startDetect, index:" + detectIndex);
                    }
                    Intent intent = new Intent(context, FaceActivity.class);
                    // Starting an activity from the stored application context requires
                    // FLAG_ACTIVITY_NEW_TASK, because it is not an Activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("key_app_id", appId);
                    intent.putExtra("key_ticket", ticket);
                    intent.putExtra("key_pri_key", priKey);
                    // The index sent here is the key under which this request was stored in
                    // pendingDetects.
                    intent.putExtra("key_detect_index", detectIndex);

                    try {
                       context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();

                        // Removing the entry keeps a request whose activity never started out of
                        // the map before ACTIVITY_NO_REGISTER (1000103) is reported.
                        pendingDetects.remove(detectIndex);
                        if (debug) {
                            Log.d("FAS_SDK", "startDetect, ActivityNotFoundException");
                        }
                        if (detectCallback != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    detectCallback.onFailed(ErrorCode.ACTIVITY_NO_REGISTER.getCode(), ErrorCode.ACTIVITY_NO_REGISTER.getMessage());
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Replaces any handle already registered, so closeDetect only reaches the activity that
     * registered last.
     */
    public synchronized void setCloseCallback(ActivityHandle activityHandle) {
        closeCallback = activityHandle;
    }

    public synchronized void clearCloseCallback(ActivityHandle activityHandle) {
        if (debug) {
            Log.d("FAS_SDK", "clearCloseCallback, index:" + detectIndex);
        }

        // 仅当仍是当前句柄时才清除，避免清掉其他FaceActivity设置的句柄
        if (activityHandle == closeCallback) {
            closeCallback = null;
        }
    }
}
