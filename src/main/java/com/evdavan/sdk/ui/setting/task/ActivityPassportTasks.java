/*
 * Static helpers that run three passport calls through the shared RequestExecutor: a query by code
 * and phone, an info query with no inputs, and a submit action. Each builds a NetworkRequest whose
 * interface runs the matching ThemeApi method. Its callback runs the EmptyCallback default first,
 * then passes the data on success, or the code and message on failure, to the caller's
 * RequestCallback. None sets a loading message. The callback may be null, in which case results
 * stop after the default handling.
 */
package com.evdavan.sdk.ui.setting.task;

import android.content.Context;

import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.NetworkResult;

public class ActivityPassportTasks {

    /**
     * catchCode and phone are captured and passed unchanged to the API call.
     */
    public static void queryPassport(final Context context, final String catchCode, final String phone, final RequestCallback<ActivityWmPassport> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setNetworkInterface(new RequestExecutor.NetworkInterface() {
            @Override
            public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                return new ThemeApi(context).queryPassport(catchCode, phone);
            }
        }).setCallback(new RequestExecutor.EmptyCallback<ActivityWmPassport>() {
            @Override
            public void onSuccess(NetworkResult<ActivityWmPassport> result) {
                // Calling super first lets the base handling finish before the caller's callback
                // runs.
                super.onSuccess(result);
                if (callback != null) {
                    callback.onSuccess(result.getData());
                }
            }

            @Override
            public void onFail(NetworkResult<ActivityWmPassport> result) {
                super.onFail(result);
                if (callback != null) {
                    // Only onSuccess and onFail are forwarded; any other callback method keeps
                    // EmptyCallback's own behavior and never reaches the caller.
                    callback.onFail(result.getCode(), result.getMessage());
                }
            }
        });
        RequestExecutor.getInstance().execute(context, builder.build());
    }

    /**
     * Same flow as queryPassport, but the API call takes no inputs besides the context.
     */
    public static void queryPassportInfo(final Context context, final RequestCallback<ActivityWmPassport> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setNetworkInterface(new RequestExecutor.NetworkInterface() {
            @Override
            public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                return new ThemeApi(context).queryPassportInfo();
            }
        }).setCallback(new RequestExecutor.EmptyCallback<ActivityWmPassport>() {
            @Override
            public void onSuccess(NetworkResult<ActivityWmPassport> result) {
                super.onSuccess(result);
                if (callback != null) {
                    callback.onSuccess(result.getData());
                }
            }

            @Override
            public void onFail(NetworkResult<ActivityWmPassport> result) {
                super.onFail(result);
                if (callback != null) {
                    callback.onFail(result.getCode(), result.getMessage());
                }
            }
        });
        RequestExecutor.getInstance().execute(context, builder.build());
    }

    /**
     * The result type is Void, so the value handed to callback.onSuccess can only be null; only
     * the fact of success matters.
     */
    public static void submitPassportAction(final Context context, final RequestCallback<Void> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder().setNetworkInterface(new RequestExecutor.NetworkInterface() {
            @Override
            public NetworkResult<?> onExecuteEvdavanNetworkInterface() {
                return new ThemeApi(context).submitPassportAction();
            }
        }).setCallback(new RequestExecutor.EmptyCallback<Void>() {
            @Override
            public void onSuccess(NetworkResult<Void> result) {
                super.onSuccess(result);
                if (callback != null) {
                    callback.onSuccess(result.getData());
                }
            }

            @Override
            public void onFail(NetworkResult<Void> result) {
                super.onFail(result);
                if (callback != null) {
                    callback.onFail(result.getCode(), result.getMessage());
                }
            }
        });
        // Runs the built request through the shared executor with the caller's context.
        RequestExecutor.getInstance().execute(context, builder.build());
    }

}
