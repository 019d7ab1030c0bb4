/*
 * Singleton that joins the activity-side OneSDK init with the game's later onesdkInit request,
 * which can arrive in either order. handleInitResponse stores the outcome and flushes any waiting
 * callbacks. handleInitRequest queues the callback while there is no outcome, otherwise it answers
 * at once. Both sides share the object's monitor.
 */
package com.brimemex.onesdk.bridge.manager;

import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the result of the OneSDK init that the activity started, and answers the game's onesdkInit with it: at
 * once when the result is in, else as soon as it comes.
 */
public final class SyncInitManager {
    private static final SyncInitManager INSTANCE = new SyncInitManager();
    private final List<IOneSDKAPICallback.IInitCallback> waiting = new ArrayList<>();
    /**
     * Null means no init result yet; a later response overwrites it with the newest outcome.
     */
    private Boolean succeeded;
    private String message;

    private SyncInitManager() {
    }

    public static SyncInitManager getInstance() {
        return INSTANCE;
    }

    public void handleInitResponse(boolean success, String msg) {
        List<IOneSDKAPICallback.IInitCallback> callbacks;
        synchronized (this) {
            succeeded = success;
            message = msg;
            // Callbacks are copied and cleared under the lock and answered outside it, so no
            // callback code runs while the monitor is held.
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (IOneSDKAPICallback.IInitCallback callback : callbacks) {
            answer(callback, success, msg);
        }
    }

    public void handleInitRequest(IOneSDKAPICallback.IInitCallback callback) {
        boolean success;
        String msg;
        synchronized (this) {
            if (succeeded == null) {
                waiting.add(callback);
                return;
            }
            success = succeeded;
            msg = message;
        }
        answer(callback, success, msg);
    }

    private static void answer(IOneSDKAPICallback.IInitCallback callback, boolean success, String msg) {
        if (success) {
            callback.onInitSucceed();
        } else {
            callback.onInitFailed(msg);
        }
    }
}
