package com.brimemex.onesdk.onesdkcore.framework;

import android.app.Activity;

import com.brimemex.onesdk.onesdkcore.config.ConfigReader;
import com.brimemex.onesdk.onesdkcore.net.NetworkConfig;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback.ICompleteCallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKChannelUserInfo;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKIdentification;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.onesdkcore.param.BaseLoginParams;
import com.brimemex.onesdk.onesdkcore.param.BaseOrderParams;

/**
 * A OneSDK channel: OneSDKCoreManager's way to one channel platform. The app carries one channel. JarLoader makes
 * it: the class named by {@code channel.class} in the app's asset {@code onesdk.properties}, taken from the asset
 * {@code common.jar} when the app ships one, else from the app's own class path; it needs a public no-argument
 * constructor.
 * <p>
 * Login: {@link #onLoginImpl} logs in on the channel, answers {@code onCommonChannelLoginSucceed()} and then calls
 * {@link #loginOneSDK} with the channel's user, which logs in on the OneSDK server and answers the same listener.
 * Pay: OneSDKCoreManager creates the OneSDK order first, then calls {@link #onPayImpl} with it.
 */
public abstract class OneSDKChannelBase {

    public abstract int getChannelId();

    public abstract String getChannelName();

    public abstract String getChannelVersion();

    public abstract String getLoginSchemeVersion();

    public abstract String getPaySchemeVersion();

    public abstract OneSDKIdentification getChannelIdentification();

    public abstract void onInitImpl(IChannelInit channelInit);

    public abstract void onLoginImpl(IChannelLogin channelLogin);

    public abstract void onLogoutImpl(IChannelLogout channelLogout);

    /**
     * Pays the OneSDK order {@code orderParams}; {@code extraOne} is what the OneSDK server gave the order for the
     * channel.
     */
    public abstract void onPayImpl(OneSDKOrderParams orderParams, String extraOne, ChannelPay channelPay);

    public abstract void showFloatViewImpl();

    public abstract void dismissFloatViewImpl();

    public abstract void destroyFloatViewImpl();

    public abstract void submitCreateRoleUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback);

    public abstract void submitEnterServerUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback);

    public abstract void submitLevelUpUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback);

    public abstract void submitExitServerUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback);

    public abstract boolean commonIsSupportFunction(String functionName);

    public abstract void commonCallFunction(String functionName, OneSDKParam params, IOneSDKListener... listener);

    /**
     * The channel id of the main channel this one belongs to; a channel of its own is its own main channel.
     */
    public int getMainChannelId() {
        return getChannelId();
    }

    /**
     * Reads the app's config asset for this channel (init, login and pay values).
     */
    public ConfigReader getConfigReader() {
        return new ConfigReader();
    }

    public OneSDKDevFacade initOneSDKDevEnv() {
        return OneSDKDevFacade.INSTANCE;
    }

    /**
     * Time-out of the OneSDK server calls, in milliseconds.
     */
    public int getChannelNetworkTimeout() {
        return NetworkConfig.DEFAULT_TIMEOUT;
    }

    /**
     * The channel's own order params for {@code orderParams}; null takes the default mapping.
     */
    public BaseOrderParams onPayInit(OneSDKOrderParams orderParams) {
        return null;
    }

    protected final Activity getActivity() {
        return OneSDKCoreManager.gameActivity;
    }

    /**
     * After the channel's own login: logs the channel user in on the OneSDK server; {@code login} gets
     * onOneSDKLoginSucceed or onOneSDKLoginFail.
     */
    protected final void loginOneSDK(Activity activity, BaseLoginParams loginParams, IOneSDKChannelLogin login) {
        OneSDKCoreManager.getInstance().login(activity, loginParams, login);
    }

    /**
     * Records the channel's user on the OneSDK server.
     */
    protected final void submitChannelUserInfo(OneSDKChannelUserInfo userInfo) {
        OneSDKCoreManager.getInstance().submitChannelUserInfo(userInfo);
    }
}
