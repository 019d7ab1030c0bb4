package com.wellevia.fas;

import android.content.Context;

import com.wellevia.fas.core.DetectManager;

/**
 * Static entry points. Each call forwards to the DetectManager singleton, which runs init and
 * startDetect on its worker thread and posts their callbacks to the main thread.
 */
public class FasSDK {
    /**
     * sdk初始化
     *
     * @param initCallback 需要主线程回调
     */
    public static void init(Context context, String appId, String priKey, InitCallback initCallback) {
        DetectManager.getInstance().init(context, appId, priKey, initCallback);
    }

    /**
     * 开始接口调用
     *
     * @param ticket       The fasTicket, cannot be null or empty
     * @param detectCallback   检测结果回调函数，需要主线程回调
     * @param userCloseCallback 用户点击close按钮回调函数，需要主线程回调
     */
    public static void startDetect(String ticket, DetectCallback detectCallback, OnUserCloseDetectCallback userCloseCallback) {
        DetectManager.getInstance().startDetect(ticket, detectCallback, userCloseCallback);
    }

    /**
     * 关闭检测界面
     */
    public static void closeDetect() {
        DetectManager.getInstance().closeDetect();
    }

    /**
     * 是否debug模式
     */
    public static void setDebug(boolean debug) {
        DetectManager.getInstance().setDebug(debug);
    }
}
