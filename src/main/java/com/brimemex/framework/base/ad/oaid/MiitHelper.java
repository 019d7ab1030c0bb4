/*
 * Requests OAID, VAID and AAID from a MIIT identifier SDK that is loaded by reflection, then
 * answers queued listeners. requestOaid posts each listener to a main-thread Handler, which queues
 * it, arms a 2000 ms timeout and, if no request is running, calls startSdk. startSdk finds the
 * SDK's listener interface, wraps OaidCallbackHandler in a dynamic proxy and calls InitSdk. The
 * callback stores the ids through DeviceUtils and posts a result. Either that result or the
 * timeout drains the queue, handing every listener DeviceUtils.getDeviceUUID_v2. The queue and the
 * requesting flag are touched only inside handleMessage, on the main thread.
 */
package com.brimemex.framework.base.ad.oaid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brimemex.framework.base.device.DeviceUtils;
import com.brimemex.framework.base.log.Log;
import com.brimemex.framework.base.reflect.Reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

class MiitHelper {
    private static final String LOG_TAG = "--MiitHelper--";

    private static final String SDK_HELPER_CLASS_NAME = "com.bun.miitmdid.core.MdidSdkHelper";
    /**
     * Order matters here: the name at IIdentifierListener2_INDEX is the only one that skips the
     * JLibrary.InitEntry call in findListenerClass.
     */
    private static final String[] LISTENER_CLASS_NAMES = new String[]{
            "com.bun.miitmdid.core.IIdentifierListener",
            "com.bun.supplier.IIdentifierListener",
            "com.bun.miitmdid.interfaces.IIdentifierListener"
    };
    private static final int IIdentifierListener2_INDEX = 2;

    private Context context;
    /**
     * Set when startSdk begins and cleared only by a result message (what 3), not by the timeout.
     * Listeners added in between join the running request instead of starting another one.
     */
    private boolean requesting = false;
    /**
     * Makes JLibrary.InitEntry run at most once per MiitHelper, even across later requests or
     * several matching parameters.
     */
    private AtomicBoolean sdkEntryInitialized = new AtomicBoolean(false);
    /**
     * Gives each ListenerEntry its number for log lines. It is incremented under requestOaid's
     * lock.
     */
    private int listenerIndex = 0;

    private List<ListenerEntry> pendingListeners = new ArrayList<>();

    /**
     * Bound to the main Looper, so queueing, SDK start and dispatch run one at a time on one
     * thread, whichever thread calls requestOaid or the SDK callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // With no context every message is dropped, and queued listeners are never answered.
            if (context == null) {
                return;
            }
            switch (msg.what) {
                case 1: // 2s 超时时间
                    dispatchResults(context, "time out");
                    break;
                case 2: // 加入监听
                    ListenerEntry listener = (ListenerEntry) msg.obj;
                    pendingListeners.add(listener);
                    // 开启超时计时
                    if (!handler.hasMessages(1)) {
                        scheduleTimeout();
                    }
                    // 开始获取oaid sdk的逻辑
                    if (!requesting) {
                        requesting = true;
                        startSdk();
                    }
                    break;
                case 3:// 返回数据
                    // A null message text, such as a null exception message, becomes the string
                    // "null".
                    String resultMsg = String.valueOf(msg.obj);
                    dispatchResults(context, resultMsg);
                    requesting = false;
                    break;
            }
        }
    };

    /**
     * Receives the SDK's calls on the proxy built in startSdk. It may run on an SDK thread, so it
     * only writes through DeviceUtils and posts a result instead of touching the queue.
     */
    class OaidCallbackHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
            if ("OnSupport".equals(method.getName())) {
                if (context == null) {
                    postResultMessage("getOaid context is null");
                    return null;
                } else {
                    try {
                        Object supplierClient = (Object) args[1];
                        Class clazz = supplierClient.getClass();
                        if ((Boolean) clazz.getMethod("isSupported").invoke(supplierClient)) {
                            // A supported device replaces the InitSdk code that startSdk stored
                            // with DeviceUtils.NULL.
                            DeviceUtils.setCoreMiitErrorCode(context, DeviceUtils.NULL);
                            String oaid = (String) clazz.getMethod("getOAID").invoke(supplierClient);
                            String vaid = (String) clazz.getMethod("getVAID").invoke(supplierClient);
                            String aaid = (String) clazz.getMethod("getAAID").invoke(supplierClient);

                            // Empty or null ids skip the setter, leaving whatever DeviceUtils
                            // already holds.
                            if (!TextUtils.isEmpty(oaid)) {
                                DeviceUtils.setMiitOAID(context, oaid);
                            }
                            if (!TextUtils.isEmpty(vaid)) {
                                DeviceUtils.setMiitVAID(context, vaid);
                            }
                            if (!TextUtils.isEmpty(aaid)) {
                                DeviceUtils.setMiitAAID(context, aaid);
                            }
                            postResultMessage("normal case");
                        } else {
                            postResultMessage("miit isSupport is false");
                        }
                    } catch (Exception e) {
                        // Any reflection failure still posts a result, so waiting listeners are
                        // answered without waiting for the timeout. This includes a missing method
                        // or a non-Boolean isSupported.
                        postResultMessage(e.getMessage());
                    }
                }
                return null;
            }
            // Other calls on the proxy, such as toString, equals or hashCode, are forwarded to
            // this handler object.
            return method.invoke(this, args);
        }
    }

    public MiitHelper(Context context) {
        this.context = context;
    }

    private String buildResultMessage(String resultMsg, ListenerEntry listenerEntry) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("resultMsg: ");
        stringBuffer.append(resultMsg);
        stringBuffer.append(", ");
        stringBuffer.append("listenerIndex: ");
        stringBuffer.append(listenerEntry.index);
        stringBuffer.append(", ");
        stringBuffer.append("oaid: ");
        stringBuffer.append(DeviceUtils.getMiitOAID(context));
        stringBuffer.append(", ");
        stringBuffer.append("vaid: ");
        stringBuffer.append(DeviceUtils.getMiitVAID(context));
        stringBuffer.append(", ");
        stringBuffer.append("aaid: ");
        stringBuffer.append(DeviceUtils.getMiitAAID(context));
        Log.getLog().d(LOG_TAG + "Miit msg: " + stringBuffer.toString());
        return stringBuffer.toString();
    }

    /**
     * 2s 定时超时
     */
    private void scheduleTimeout() {
        Message message = handler.obtainMessage();
        message.what = 1;
        handler.sendMessageDelayed(message, 2000);
    }

    /**
     * 分发返回的id
     */
    private void dispatchResults(Context context, String resultMsg) {
        // Cancels the pending timeout so a result that arrives first is not followed by a second,
        // "time out" dispatch.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        Iterator<ListenerEntry> iterator = pendingListeners.iterator();
        // Every listener gets this same value, read once per dispatch. The stored OAID, VAID and
        // AAID only reach the log line.
        String uuid = DeviceUtils.getDeviceUUID_v2(context);
        while (iterator.hasNext()) {
            ListenerEntry listener = iterator.next();
            if (listener.listener != null) {
                buildResultMessage(resultMsg, listener);
                listener.listener.onOaidListener(uuid);
            }
            // Entries are removed even when their listener is null, so the queue is empty after
            // each dispatch.
            iterator.remove();
        }
    }

    private void enqueueListener(ListenerEntry listenerEntry) {
        Message message = handler.obtainMessage();
        message.what = 2;
        message.obj = listenerEntry;
        handler.sendMessage(message);
    }

    private void postResultMessage(String resultMsg) {
        Message message = handler.obtainMessage();
        message.what = 3;
        message.obj = resultMsg;
        handler.sendMessage(message);
    }

    /**
     * Returns the listener interface that InitSdk accepts. It returns null if the helper class is
     * missing or no parameter matches a known name. When several match, the last one seen wins.
     */
    private Class<?> findListenerClass() {
        Class<?> listenerClass = null;
        try {
            Class<?> mdidHelperClass = Class.forName(SDK_HELPER_CLASS_NAME);
            Method[] methods = mdidHelperClass.getMethods();
            for (Method method : methods) {
                if (method.getName().equals("InitSdk")) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    for (Class<?> parameterType : parameterTypes) {
                        if (Arrays.asList(LISTENER_CLASS_NAMES).contains(parameterType.getName())) {
                            Log.getLog().d(LOG_TAG + "IIdentifierListener type: " + parameterType.getName());
                            listenerClass = Class.forName(parameterType.getName());
                            if (!parameterType.getName().equals(LISTENER_CLASS_NAMES[IIdentifierListener2_INDEX])) {
                                if (sdkEntryInitialized.compareAndSet(false, true)) {
                                    Log.getLog().d(LOG_TAG + "JLibrary.InitEntry()");
                                    Class jLibrary = Class.forName("com.bun.miitmdid.core.JLibrary");
                                    Reflect.invokeStaticMethod(jLibrary, "InitEntry", new Class[]{Context.class}, new Object[]{context});
                                }
                            }
                        }
                    }
                }
            }
            return listenerClass;
        } catch (ClassNotFoundException e) {
            Log.getLog().d(LOG_TAG + e.getMessage());
            return null;
        }
    }

    /**
     * Every path posts a result except the two InitSdk codes below, which leave the answer to the
     * proxy callback or the timeout.
     */
    private void startSdk() {
        try {
            Class<?> listenerClass = findListenerClass();
            if (listenerClass == null) {
                postResultMessage("IIdentifierListener ClassNotFound");
                return;
            }
            OaidCallbackHandler callbackHandler = new OaidCallbackHandler();
            Object listener = Proxy.newProxyInstance(MiitHelper.class.getClassLoader(),
                    new Class[]{listenerClass}, callbackHandler);
            Class<?> mdidHelperClass = Class.forName(SDK_HELPER_CLASS_NAME);
            int response = (Integer) Reflect.invokeStaticMethod(mdidHelperClass,
                    "InitSdk",
                    new Class[]{Context.class, boolean.class, listenerClass},
                    new Object[]{context, true, listener});
            Log.getLog().d(LOG_TAG + "Miit response: " + response);
            // The raw InitSdk code is stored first. A supported OnSupport callback later
            // overwrites it.
            DeviceUtils.setCoreMiitErrorCode(context, String.valueOf(response));
            switch (response) {
                case 1008614:
                case 1008613:
                    break;
                default:
                    postResultMessage(String.valueOf(response));
            }
        } catch (Exception ex) {
            // "-1" marks an exception before or during InitSdk, as distinct from a code returned
            // by the SDK.
            DeviceUtils.setCoreMiitErrorCode(context, "-1");
            postResultMessage(ex.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent callers get distinct indexes. The listener is handled later
     * on the main thread, never inside this call.
     */
    public synchronized void requestOaid(OnGetOaidListener listener) {
        enqueueListener(new ListenerEntry(listener, listenerIndex++));
    }

}
