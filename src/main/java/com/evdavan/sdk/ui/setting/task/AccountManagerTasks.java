/*
 * Sends account profile changes, a new avatar file or a new nickname, to the server and applies
 * them locally once the server accepts. Each public method checks the account, the context and the
 * input. It then builds a NetworkRequest whose interface runs the ThemeApi call. On success the
 * callback updates the account database and, for the same user, the in-memory current account and
 * its observers, then shows a toast. Outcomes reach the optional listener as 0 for success, 1 for
 * failure and 2 for an invalid token. Requests run through the shared RequestExecutor, optionally
 * with a loading message.
 */
package com.evdavan.sdk.ui.setting.task;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;

public class AccountManagerTasks {

    /**
     * Held weakly; each callback re-reads it and skips toasts and local updates once it has been
     * cleared.
     */
    private final WeakReference<Context> contextRef;

    public AccountManagerTasks(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * 更新头像
     */
    public void updateAvatar(final Account account, final String avatarPath, boolean isShowLoadingDialog,
            final EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        // These early returns only log, and none of them calls the listener, so a caller waiting
        // on it gets no result.
        if (account == null) {
            Logger.logError(AccountManagerTasks.class.getSimpleName(), "account is null");
            return;
        }

        if (contextRef.get() == null) {
            return;
        }

        Logger.logInfo(AccountManagerTasks.class.getSimpleName(), "updateHeadImg: new avatar path is " + avatarPath);

        // The avatar path is validated before any request is built.
        if (!AccountManager.checkAvatarFile(avatarPath)) {
            Logger.logError(AccountManagerTasks.class.getSimpleName(), "avatarPath is invalid");
            return;
        }

        // A strong local reference used by the request interface and the loading message.
        final Context appContext = contextRef.get();
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<String> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(appContext).uploadAvatar(account, avatarPath);
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<String>() {

                    @Override
                    public void onSuccess(NetworkResult<String> result) {
                        // If the context is gone by now, nothing runs, including the listener
                        // call.
                        if(contextRef.get() != null){
                        Context context = contextRef.get();
                        String avatarUrl = result.getData();
                        // An empty URL from the server is treated as failure: a failure toast and
                        // code 1.
                        if (!StringUtils.isNullOrEmpty(avatarUrl)) {
                            // The database row for the account's user id is updated even when that
                            // account is not the current one.
                            AccountDbManager.getInstance(context).updateAvatar(account.getUserId(), avatarUrl);
                            Account currentAccount = CorePlatform.getMainHandler().getAccount(context);
                            // In-memory state changes only for the same user: uploading for user
                            // 42 while 42 is current updates memory and observers; if 7 is
                            // current, only the database row changes.
                            if (currentAccount != null && account.getUserId() == currentAccount.getUserId()) {
                                currentAccount.setAvatar(avatarUrl);
                                CorePlatform.getMainHandler().setAccount(currentAccount);
                                AccountManager.getInstance().notifyAccountObservers(currentAccount);
                            }
                            ToastUtil.show(context, ResourceUtils.getString(context, "lib_uploading_succeed"));
                            notifyResult(listener, 0);
                        } else {
                            ToastUtil.show(context, ResourceUtils.getString(context, "lib_uploading_failed"));
                            notifyResult(listener, 1);
                        }
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<String> result) {
                        Context context = contextRef.get();
                        // The generic failure toast appears only when the result carries no
                        // message; code 1 is reported even when the context is gone.
                        if (context != null && result != null && TextUtils.isEmpty(result.getMessage())) {
                            ToastUtil.show(context, ResourceUtils.getString(context, "lib_uploading_failed"));
                        }
                        notifyResult(listener, 1);
                    }

                    @Override
                    public void onTokenInvalid(NetworkResult<String> result) {
                        // No toast here; the listener gets code 2.
                        notifyResult(listener, 2);
                    }

                });
        if (isShowLoadingDialog) {
            builder.setLoadingMessage(ResourceUtils.getString(appContext, "lib_uploading_head_img"));
        }
        RequestExecutor.getInstance().execute(appContext, builder.build());
    }

    /**
     * 更新昵称
     */
    public void updateNickname(final Account account, final String nick, boolean isShowLoadingDialog,
            final EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        if (account == null) {
            Logger.logError(AccountManagerTasks.class.getSimpleName(), "account is null");
            return;
        }

        if (contextRef.get() == null) {
            return;
        }

        final Context appContext = contextRef.get();
        // The new nick is checked against the old one, and a rejected nick returns with no request
        // and no listener call.
        if (!AccountManager.checkNickname(appContext, nick, account.getNick())) {
            Logger.logError(AccountManagerTasks.class.getSimpleName(), "nickname is invalid");
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<Object> onExecuteEvdavanNetworkInterface() {
                        // The account's token is sent with the new nick.
                        return new ThemeApi(appContext).updateNickname(account, nick, account.getToken());
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<Object>() {

                    @Override
                    public void onSuccess(NetworkResult<Object> result) {
                        if(contextRef.get() != null){
                        Context context = contextRef.get();
                        ToastUtil.show(context, ResourceUtils.getString(context, "lib_updating_nickname_succeed"));
                        // The database is updated first, then the in-memory account and observers
                        // if it is the current user, mirroring the avatar flow.
                        AccountDbManager.getInstance(context).updateNickName(account.getUserId(), nick);
                        Account currentAccount = CorePlatform.getMainHandler().getAccount(context);
                        if (currentAccount != null && account.getUserId() == currentAccount.getUserId()) {
                            currentAccount.setNick(nick);
                            CorePlatform.getMainHandler().setAccount(currentAccount);
                            AccountManager.getInstance().notifyAccountObservers(currentAccount);
                        }
                        notifyResult(listener, 0);
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<Object> result) {
                        // Unlike the avatar upload, a failed nickname update shows no toast here.
                        notifyResult(listener, 1);
                    }

                    @Override
                    public void onTokenInvalid(NetworkResult<Object> result) {
                        notifyResult(listener, 2);
                    }

                });
        if (isShowLoadingDialog) {
            builder.setLoadingMessage(ResourceUtils.getString(appContext, "lib_updating_nickname"));
        }
        RequestExecutor.getInstance().execute(appContext, builder.build());
    }

    /**
     * 通知请求结果
     *
     * @param listener
     * @param code     结果代号，{@link EvdavanPlatform.OnAccountInfoUpdateListener}
     */
    private void notifyResult(EvdavanPlatform.OnAccountInfoUpdateListener listener, int code) {
        // The listener is optional; a null listener means results are simply dropped.
        if (listener != null) {
            listener.onComplete(code);
        }
    }

}
