/*
 * Builds two face-verification requests the same way: a NetworkRequest whose interface calls
 * AccountApi when the executor runs it, and an EmptyCallback that forwards the outcome to an
 * optional RequestCallback. requestFacialInit starts a check for a user and ticket, and
 * checkFacialInfo submits the detected face token and image and returns an Account. Both server
 * failures and network errors reach callback.onFail; a network error arrives as -1 with the
 * localized network-error text.
 */
package com.evdavan.sdk.ui.login.task;

import android.content.Context;

import com.evdavan.sdk.api.AccountApi;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.FaceVerifyInfo;
import com.evdavan.sdk.util.ResourceUtils;

public class AccountRequestHelper {
    public static void requestFacialInit(final Context context, final long userId, final String ticket, final RequestCallback<FaceVerifyInfo> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.setNetworkInterface(new RequestExecutor.NetworkInterface() {
            @Override
            public NetworkResult<FaceVerifyInfo> onExecuteEvdavanNetworkInterface() {
                AccountApi api = new AccountApi(context);
                return api.initFacial(userId, ticket);
            }
        }).setCallback(new RequestExecutor.EmptyCallback<FaceVerifyInfo>() {
            @Override
            public void onSuccess(NetworkResult<FaceVerifyInfo> network) {
                super.onSuccess(network);
                if (callback != null) {
                    // The data is passed on unchanged and may be null, so callers must check it.
                    callback.onSuccess(network.getData());
                }
            }

            @Override
            public void onFail(NetworkResult<FaceVerifyInfo> network) {
                super.onFail(network);
                if (callback != null) {
                    callback.onFail(network.getCode(), network.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();
                if (callback != null) {
                    // Uses -1, the same code handleResponse in AbstractUserLoginTask treats as a
                    // network error.
                    callback.onFail(-1, ResourceUtils.getString(context, "lib_login_network_error"));
                }
            }
        });

        RequestExecutor.getInstance().executeWithListener(context, builder.build());
    }

    /**
     * AbstractUserLoginTask.verifyFacial passes the session user id and ticket, the account's
     * facial ticket, and "avatar" as imageType.
     */
    public static void checkFacialInfo(
            final Context context, final long userId, final String ticket,
            final String facialTicket, final String faceToken,
            final String imageType, final byte[] image,
            final RequestCallback<Account> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.setNetworkInterface(new RequestExecutor.NetworkInterface() {
            @Override
            public NetworkResult<Account> onExecuteEvdavanNetworkInterface() {
                AccountApi api = new AccountApi(context);
                return api.verifyFacial(userId, ticket, facialTicket, faceToken, imageType, image);
            }
        }).setCallback(new RequestExecutor.EmptyCallback<Account>() {
            @Override
            public void onSuccess(NetworkResult<Account> network) {
                super.onSuccess(network);
                if (callback != null) {
                    // As in requestFacialInit, a null Account is passed on; verifyFacial only
                    // completes the login when it is non-null.
                    callback.onSuccess(network.getData());
                }
            }

            @Override
            public void onFail(NetworkResult<Account> network) {
                super.onFail(network);
                if (callback != null) {
                    callback.onFail(network.getCode(), network.getMessage());
                }
            }

            @Override
            public void onNetworkError() {
                super.onNetworkError();
                if (callback != null) {
                    // A network error becomes onFail(-1, ...), so verifyFacial takes its default
                    // branch and reopens the login page.
                    callback.onFail(-1, ResourceUtils.getString(context, "lib_login_network_error"));
                }
            }
        });

        RequestExecutor.getInstance().executeWithListener(context, builder.build());
    }
}
