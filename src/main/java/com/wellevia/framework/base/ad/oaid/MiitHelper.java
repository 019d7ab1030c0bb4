/*
 * Requests device identifiers from an SDK that is found by reflection, and hands one result to
 * every caller that asked while a request was in flight. requestOaid posts each listener to a
 * main-looper Handler as message 2. That message queues the listener, arms a 2-second timeout
 * (message 1) if none is pending, and starts the SDK only when sdkStarted is false. The SDK
 * answers through a dynamic proxy of its listener interface: OnSupport caches the identifiers and
 * posts message 3, and startSdk posts message 3 itself for immediate failures. Either message 3 or
 * the timeout drains the queue, passing each listener the value of DeviceUtils.getDeviceUUID_v2.
 * The queue and the flag are only touched inside handler callbacks on the main thread.
 */
package com.wellevia.framework.base.ad.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.wellevia.framework.base.ad.AdConfig;
import com.wellevia.framework.base.device.DeviceUtils;
import com.wellevia.framework.base.log.BaseLogUtil;
import com.wellevia.framework.base.reflect.Reflect;
import com.wellevia.framework.base.utils.CacheUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Miit sdk第三方服务接口 wrapper 类
 */
class MiitHelper {
    /**
     * handleMessage drops every message while this is null, so no listener is ever notified
     * without a context.
     */
    private Context context;

    /**
     * Set when startSdk is launched and cleared only by a message-3 result, so listeners queued in
     * between share one SDK call.
     */
    private boolean sdkStarted = false;
    /**
     * compareAndSet makes JLibrary.InitEntry run at most once per helper instance, even across
     * repeated startSdk calls.
     */
    private AtomicBoolean initEntryCalled = new AtomicBoolean(false);
    /**
     * Running index for each entry, incremented under requestOaid's lock; it only shows up in log
     * text.
     */
    private int listenerCount = 0;
    /**
     * Entries waiting for a result; they are added in message 2 and drained in notifyListeners,
     * both on the main thread.
     */
    private List<MiitListenerEntry> pendingListeners = new ArrayList<MiitListenerEntry>();
    private static final String LOG_TAG = "--MiitHelper--";

    /**
     * Bound to the main looper, so messages 1 (timeout), 2 (new listener) and 3 (result) are
     * processed one at a time on a single thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    // The timeout notifies with whatever is cached; sdkStarted stays true here.
                    notifyListeners(context, "time out");
                    break;
                }
                case 2: {
                    MiitListenerEntry entry = (MiitListenerEntry) msg.obj;
                    pendingListeners.add(entry);
                    // The timer is armed only if none is pending. For example, a first listener at
                    // t=0 arms it for t=2000, and a second at t=1500 sees it pending, so both are
                    // drained at t=2000.
                    if (!handler.hasMessages(1)) {
                        scheduleTimeout();
                    }
                    // Only the first listener of a cycle triggers the SDK; later ones just wait in
                    // the queue.
                    if (!sdkStarted) {
                        sdkStarted = true;
                        startSdk();
                    }
                    break;
                }
                case 3: {
                    String msgStr = String.valueOf(msg.obj);
                    notifyListeners(context, msgStr);
                    // Cleared after notifying, so the next requestOaid starts a fresh SDK call.
                    sdkStarted = false;
                    break;
                }
            }
        }
    };

    public MiitHelper(Context context) {
        this.context = context;
    }

    /**
     * Builds and logs a line from the result text, the entry index and the identifiers cached at
     * notification time.
     */
    private String buildResultMessage(String resultMsg, final MiitListenerEntry iIdentifierListenerEntry) {
        StringBuffer msg = new StringBuffer()
                .append("resultMsg: ")
                .append(resultMsg)
                .append(", ")
                .append("listenerIndex: ")
                .append(iIdentifierListenerEntry.index)
                .append(", ")
                .append("oaid: ")
                .append(CacheUtils.getMiitOAID(context))
                .append(", ")
                .append("vaid: ")
                .append(CacheUtils.getMiitVAID(context))
                .append(", ")
                .append("aaid: ")
                .append(CacheUtils.getMiitAAID(context));
        BaseLogUtil.d(LOG_TAG + "Miit msg: " + msg.toString());
        return msg.toString();
    }

    /**
     * Posts message 1 after 2000 ms; notifyListeners removes it if a result arrives first.
     */
    private void scheduleTimeout() {
        Message msg = handler.obtainMessage();
        msg.what = 1;
        handler.sendMessageDelayed(msg, 2000);
    }

    private void notifyListeners(Context context, String resultMsg) {
        // Cancelling the pending timeout first keeps it from later draining listeners that were
        // queued for a newer cycle.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        Iterator<MiitListenerEntry> iter = pendingListeners.iterator();
        // Computed once before the loop, so every listener in this drain receives the same value
        // from cache, or one generated and saved by getDeviceUUID_v2.
        String udid = DeviceUtils.getDeviceUUID_v2(context);
        while (iter.hasNext()) {
            MiitListenerEntry l = iter.next();
            // Entries with a null listener are still removed below.
            if (l.listener != null) {
                buildResultMessage(resultMsg, l);
                l.listener.onOaidListener(udid);
            }
            iter.remove();
        }
    }

    /**
     * Posting instead of queueing directly moves all queue access onto the main thread, whatever
     * thread requestOaid was called from.
     */
    private void sendListenerMessage(final MiitListenerEntry iIdentifierListenerEntry) {
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.obj = iIdentifierListenerEntry;
        handler.sendMessage(msg);
    }

    /**
     * Lets results raised in startSdk or in the proxy callback reach the queue through the
     * main-thread handler.
     */
    private void sendResultMessage(final String resultMessage) {
        Message msg = handler.obtainMessage();
        msg.what = 3;
        msg.obj = resultMessage;
        handler.sendMessage(msg);
    }

    private static final String MDID_HELPER_CLASS_NAME = "com.bun.miitmdid.core.MdidSdkHelper";

    /**
     * Candidate fully qualified names for the SDK listener interface, matched against the
     * parameter types of InitSdk.
     */
    private static final String[] LISTENER_CLASS_NAMES = {
            "com.bun.miitmdid.core.IIdentifierListener",
            "com.bun.supplier.IIdentifierListener",
            "com.bun.miitmdid.interfaces.IIdentifierListener"
    };

    /**
     * Scans every public InitSdk overload and returns the last parameter type whose name is in
     * LISTENER_CLASS_NAMES, or null if the helper class cannot be loaded. For example, a match on
     * the first or second name also triggers InitEntry once, while a match on the third name skips
     * it.
     */
    private Class<?> findListenerClass() {
        Class<?> listenerClass = null;
        try {
            Method[] methods = Class.forName(MDID_HELPER_CLASS_NAME).getMethods();
            for (Method method : methods) {
                if (method.getName().equals("InitSdk")) {
                    for (Class<?> param : method.getParameterTypes()) {
                        List<String> classNames = Arrays.asList(LISTENER_CLASS_NAMES);
                        if (classNames.contains(param.getName())) {
                            BaseLogUtil.d(LOG_TAG + "IIdentifierListener type: " + param.getName());
                            listenerClass = Class.forName(param.getName());
                            if (!param.getName().equals(LISTENER_CLASS_NAMES[2])
                                    && initEntryCalled.compareAndSet(false, true)) {
                                BaseLogUtil.d(LOG_TAG + "JLibrary.InitEntry()");
                                Class reflect = Class.forName("com.bun.miitmdid.core.JLibrary");
                                Reflect.invokeStaticMethod(reflect, "InitEntry",
                                        new Class[] { Context.class }, new Object[] { context });
                            }
                        }
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            BaseLogUtil.d(LOG_TAG + e.getMessage());
            // A missing class yields null, which startSdk reports as a result message instead of
            // throwing.
            listenerClass = null;
        }

        return listenerClass;
    }

    /**
     * Builds a proxy for the listener interface, calls InitSdk(context, true, proxy) and caches
     * the returned code as a string.
     */
    private void startSdk() {
        try {
            Class<?> listenerClass = findListenerClass();
            if (listenerClass == null) {
                sendResultMessage("IIdentifierListener ClassNotFound");
                return;
            }
            InvocationHandler handler = new MiitInvocationHandler();
            // The proxy routes every SDK callback into MiitInvocationHandler.
            Object listener = Proxy.newProxyInstance(MiitHelper.class.getClassLoader(),
                    new Class[] { listenerClass }, handler);
            Class<?> helperClass = Class.forName(MDID_HELPER_CLASS_NAME);
            // The Integer cast unboxes, so a null return throws NullPointerException; the catch
            // below then records code -1.
            int errCode = (Integer) Reflect.invokeStaticMethod(helperClass, "InitSdk",
                                                               new Class[] {Context.class, boolean.class, listenerClass},
                                                               new Object[] { context, true, listener });
            BaseLogUtil.d(LOG_TAG + "Miit response: " + errCode);
            CacheUtils.setCoreMiitErrorCode(context, String.valueOf(errCode));
            // For 1008613 and 1008614 nothing is posted here, and the cycle ends through the proxy
            // callback or the 2 s timeout. Any other code is posted at once as the result text.
            switch (errCode) {
                case 1008613:
                case 1008614:
                    break;
                default:
                    sendResultMessage(String.valueOf(errCode));
            }

        } catch (Exception e) {
            // Any failure caches code -1 and posts the exception message; a null message becomes
            // the text "null" through String.valueOf in handleMessage.
            CacheUtils.setCoreMiitErrorCode(context, "-1");
            sendResultMessage(e.getMessage());
        }
    }

    /**
     * Acts only on OnSupport, treats args[1] as the identifier supplier and calls its methods by
     * name through reflection.
     */
    class MiitInvocationHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
            if ("OnSupport".equals(method.getName())) {
                if (context == null) {
                    sendResultMessage("getOaid context is null");
                    return null;
                }
                try {
                    // A missing or null second argument throws here, and the catch below posts its
                    // message as the result.
                    Object idSupplier = args[1];
                    Class<?> c = idSupplier.getClass();
                    Boolean flag = (Boolean) c.getMethod("isSupported").invoke(idSupplier);
                    if (flag) {
                        // The success code is cached before the identifiers are read, so it stays
                        // set even if a later getter throws.
                        CacheUtils.setCoreMiitErrorCode(context, AdConfig.miitSuccessCode);
                        // 获得OAID
                        String oaid = (String) c.getMethod("getOAID").invoke(idSupplier);
                        String vaid = (String) c.getMethod("getVAID").invoke(idSupplier);
                        String aaid = (String) c.getMethod("getAAID").invoke(idSupplier);

                        // Empty identifiers never overwrite values cached by an earlier call.
                        if(!TextUtils.isEmpty(oaid)){
                            CacheUtils.setMiitOAID(context, oaid);
                        }
                        if(!TextUtils.isEmpty(vaid)){
                            CacheUtils.setMiitVAID(context, vaid);
                        }
                        if(!TextUtils.isEmpty(aaid)){
                            CacheUtils.setMiitAAID(context, aaid);
                        }
                        sendResultMessage("normal case");
                    } else {
                        sendResultMessage("miit isSupport is false");
                    }
                } catch (Exception e) {
                    sendResultMessage(e.getMessage());
                }
                return null;
            } else {
                // Any other interface method is invoked on this handler object rather than
                // handled.
                return method.invoke(this, args);
            }
        }
    }

    /**
     * Synchronized so concurrent callers get distinct indices; the listener is always called later
     * on the main thread, never inside this call.
     */
    public synchronized void requestOaid(OnGetOaidListener listener) {
        sendListenerMessage(new MiitListenerEntry(listener, listenerCount++));
    }
}
