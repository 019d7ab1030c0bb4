/*
 * Fetches the account for a user id and token through ThemeApi, saves it with AccountManager and
 * reports it to an optional callback. The fetch runs inside the executor's network interface. On
 * success the last-login time is copied over from the account the main handler currently holds, so
 * a refresh does not reset it.
 */
package com.evdavan.sdk.ui.login.task;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.manager.AccountManager;

public class AccountLoginHelper {

    public static void loginAccount(final Context context, final long userId, final String token, final RequestCallback<Account> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.setNetworkInterface(new RequestExecutor.NetworkInterface() {
            @Override
            public NetworkResult<Account> onExecuteEvdavanNetworkInterface() {
                ThemeApi api = new ThemeApi(context);
                return api.fetchAccount(String.valueOf(userId), token);
            }
        }).setCallback(new RequestExecutor.EmptyCallback<Account>() {
            @Override
            public void onSuccess(NetworkResult<Account> network) {
                super.onSuccess(network);
                Account account = CorePlatform.getMainHandler().getAccount(context);
                Account result = network.getData();
                // A success with no data is reported as a failure with the result's own code and
                // message, and nothing is saved.
                if (result == null) {
                    if (callback != null) {
                        callback.onFail(network.getCode(), network.getMessage());
                    }
                    return;
                }
                // Only the previous last-login time is kept; the other fields come from the
                // fetched result.
                if (account != null) {
                    result.setLastLoginTime(account.getLastLoginTime());
                }
                AccountManager.getInstance().saveAccount(context, result);
                // The callback may be null; the account is saved either way.
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(NetworkResult<Account> network) {
                super.onFail(network);
                if (callback != null) {
                    callback.onFail(network.getCode(), network.getMessage());
                }
            }
        });

        RequestExecutor.getInstance().execute(context, builder.build());
    }

}
