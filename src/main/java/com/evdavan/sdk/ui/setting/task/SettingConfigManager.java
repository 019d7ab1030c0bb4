/*
 * Loads three pieces of server data and keeps each in memory for the life of the process: the SDK
 * config, the country code list and the third-party address config. Once a loader's flag is set,
 * it returns the cached value through the callback. Otherwise it sends a request whose callback
 * saves the data to preferences and the field, then sets the flag. The flags are set only in those
 * callbacks, so calls made before the first answer arrives each send their own request. preload
 * starts all three loaders without callbacks.
 */
package com.evdavan.sdk.ui.setting.task;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.RealNameConfig;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.WebViewConfig;
import com.evdavan.sdk.floatwindow.FloatView;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.util.ResourceUtils;

import java.util.ArrayList;

public class SettingConfigManager {
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final SettingConfigManager instance = new SettingConfigManager();

    /**
     * volatile so values written in the request callbacks are seen by other threads that read
     * them.
     */
    private volatile ServerConfig sdkConfig;
    private volatile ArrayList<CountryCode> countryCodes;
    private volatile WebViewConfig thirdAddress;

    /**
     * Once true, these flags stay true; nothing in this class resets them.
     */
    private volatile boolean thirdAddressLoaded = false;
    private volatile boolean configLoaded = false;
    private volatile boolean countryCodesLoaded = false;

    public static SettingConfigManager getInstance() {
        return instance;
    }
    
    /**
     * Private, so the eager instance is the only one.
     */
    private SettingConfigManager() {
    }

    /**
     * onFail carries no detail; server failures, network errors and missing data all end there.
     */
    public interface ValueCallback<T> {
        void onSuccess(T result);

        void onFail();
    }

    /**
     * @param context
     * @param callback       回调方法，可以传null表示不处理回调
     * @param showLoading    网络请求时是否显示loading
     */
    public void loadConfig(final Context context, final ValueCallback<ServerConfig> callback, boolean showLoading) {
        // A loaded config is returned at once, with no request and no loading message.
        if (configLoaded) {
            if (callback != null) {
                callback.onSuccess(sdkConfig);
            }
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<ServerConfig> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context).getServerConfig();

                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<ServerConfig>() {
                    // The EmptyCallback's own onSuccess is not called; all handling is in this
                    // method.
                    @Override
                    public void onSuccess(NetworkResult<ServerConfig> result) {
                        // A success with null data leaves the flag false and calls onFail, so the
                        // next loadConfig sends a new request.
                        if (result.getData() != null) {
                            configLoaded = true;
                            ServerConfig serverConfig = result.getData();
                            // Community is enabled only for flag 1; any other value, e.g. 0 or 2,
                            // disables it.
                            FloatView.ISENABLECOMMUNITY = serverConfig.getCommunityFlag() == 1;
                            // Debug mode is only switched on here, so a later config with another
                            // flag does not turn it off.
                            if (serverConfig.getDebugFlag() == 1) {
                                EvdavanPlatform.getInstance().setDebugMode(context, true);
                            }
                            // The login ways the server offers become the other-login icons of the login pages.
                            if (serverConfig.getLoginTypes() != null) {
                                PreferenceManager.getInstance().saveLoginOptions(context,
                                        new ArrayList<Integer>(serverConfig.getLoginTypes()));
                            }
                            // The QQ, WeChat and Weibo app ids the third-party login handlers read.
                            PreferenceManager.getInstance().saveQqAppId(context, serverConfig.getConfigValue());
                            PreferenceManager.getInstance().saveWeixinAppId(context, serverConfig.getInitValue());
                            PreferenceManager.getInstance().saveSinaAppKey(context, serverConfig.getExtraConfig());
                            // The pay config is both saved in preferences and pushed to the pay
                            // SDK obtained from the main handler.
                            PreferenceManager.getInstance().savePayConfig(context, serverConfig.getPayConfig());

                            CorePlatform.getMainHandler().getPaySdk(context).setPayConfig(serverConfig.getPayConfig());

                            // Real-name settings are saved only when the server sends data;
                            // otherwise this method leaves the saved config as it was.
                            if (serverConfig.getRealNameData() != null) {
                                RealNameConfig realNameConfig = new RealNameConfig(serverConfig.getRealNameType(),
                                        serverConfig.getRealNameData());
                                LoginManager.getInstance().saveRealNameConfig(context,
                                        realNameConfig);
                            }
                            // A returned account replaces the one on the main handler.
                            if (serverConfig.getAccount() != null) {
                                CorePlatform.getMainHandler().setAccount(serverConfig.getAccount());
                            }
                            // sdkConfig is assigned only after the side effects above, just before
                            // the callback.
                            EvdavanConfig.getInstance().applyServerConfig(context, serverConfig);
                            sdkConfig = serverConfig;
                            if (callback != null) {
                                callback.onSuccess(serverConfig);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFail();
                            }
                        }
                    }

                    // Server failure and network error both end in onFail with no detail, and the
                    // flag stays false so a later call retries.
                    @Override
                    public void onFail(NetworkResult<ServerConfig> result) {
                        if (callback != null) {
                            callback.onFail();
                        }
                    }

                    // Network errors have their own hook in EmptyCallback and are reported the
                    // same way as failures.
                    @Override
                    public void onNetworkError() {
                        if (callback != null) {
                            callback.onFail();
                        }
                    }
                });

        // Without showLoading, the builder has no loading message.
        if (showLoading) {
            builder.setLoadingMessage(ResourceUtils.getString(context, "lib_evdavan_loading"));
        }

        RequestExecutor.getInstance().execute(context, builder.build());
    }

    /**
     * Tells callers whether the country list is cached; it says nothing about the config or the
     * third address.
     */
    public boolean isCountryCodesLoaded() {
        return countryCodesLoaded;
    }

    /**
     * Takes no showLoading flag; the builder always gets a null loading message.
     */
    public void loadCountryCodes(final Context context, final ValueCallback<ArrayList<CountryCode>> callback) {
        if (countryCodesLoaded) {
            if (callback != null) {
                callback.onSuccess(countryCodes);
            }
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<ArrayList<CountryCode>> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context).getCountryCodes();
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<ArrayList<CountryCode>>() {
                    // Unlike loadConfig, no other state is touched here; the list is only saved
                    // and cached.
                    @Override
                    public void onSuccess(NetworkResult<ArrayList<CountryCode>> result) {
                        // Set only with a list, so an answer without one is fetched again on the
                        // next call.
                        if (result.getData() != null) {
                            countryCodesLoaded = true;
                            ArrayList<CountryCode> cc = result.getData();
                            //保存数据
                            PreferenceManager.getInstance().saveCountryCodes(context, cc);
                            // Saved in preferences before the field is set and before the callback
                            // runs.
                            countryCodes = cc;
                            if (callback != null) {
                                callback.onSuccess(cc);
                            }
                        } else {
                            if (callback != null) {
                                callback.onFail();
                            }
                        }
                    }

                    @Override
                    public void onFail(NetworkResult<ArrayList<CountryCode>> result) {
                        if (callback != null) {
                            callback.onFail();
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        if (callback != null) {
                            callback.onFail();
                        }
                    }
                })
                .setLoadingMessage(null);
        RequestExecutor.getInstance().execute(context, builder.build());
    }

    public void loadThirdAddress(final Context context, final ValueCallback<WebViewConfig> callback, boolean showLoading) {
        // Both conditions are needed because a success with null data sets thirdAddressLoaded but
        // leaves thirdAddress null. If the first answer has no data, the next call sends the
        // request again.
        if (thirdAddressLoaded && thirdAddress != null) {
            if (callback != null) {
                callback.onSuccess(thirdAddress);
            }
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setNetworkInterface(new RequestExecutor.NetworkInterface() {
                    @Override
                    public NetworkResult<WebViewConfig> onExecuteEvdavanNetworkInterface() {
                        return new ThemeApi(context)
                                .getThirdAddress();
                    }
                })
                .setCallback(new RequestExecutor.EmptyCallback<WebViewConfig>() {
                    @Override
                    public void onSuccess(NetworkResult<WebViewConfig> result) {
                        // Null data is also saved and passed to onSuccess.
                        thirdAddressLoaded = true;
                        //保存数据
                        PreferenceManager.getInstance().saveWebViewConfig(context, result.getData());
                        thirdAddress = result.getData();
                        if (callback != null) {
                            callback.onSuccess(result.getData());
                        }
                    }

                    // Failures leave thirdAddressLoaded false, so the next call retries.
                    @Override
                    public void onFail(NetworkResult<WebViewConfig> result) {
                        if (callback != null) {
                            callback.onFail();
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        if (callback != null) {
                            callback.onFail();
                        }
                    }
                });
        if (showLoading) {
            builder.setLoadingMessage(ResourceUtils.getString(context, "lib_is_getting_third_address"));
        }
        RequestExecutor.getInstance().execute(context, builder.build());
    }

    /**
     * Passes null callbacks, so results are only cached and saved, failures are dropped, and none
     * of the three sets a loading message.
     */
    public void preload(Context context) {
        loadConfig(context, null, false);
        loadCountryCodes(context, null);
        loadThirdAddress(context, null, false);
    }
}
