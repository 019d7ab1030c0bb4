package com.evdavan.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.facade.AccountApi;
import com.evdavan.sdk.facade.DefaultSdkFacade;
import com.evdavan.sdk.facade.GameCommonImpl;
import com.evdavan.sdk.facade.GameSystemApi;
import com.evdavan.sdk.facade.GameSystemController;
import com.evdavan.sdk.facade.SdkApi;
import com.evdavan.sdk.floatwindow.AbstractFloatView;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** 平台对外 api
 *  调用通过动态代理转发到内部实现
 */
public final class EvdavanPlatform implements Proguard, SdkApi, AccountApi, GameSystemApi {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no lock.
     * The three implementation fields below start null and are filled on first use.
     */
    private static final EvdavanPlatform INSTANCE = new EvdavanPlatform();
    /**
     * Each field holds a proxy, not the implementation object itself, so every call goes through
     * initProxy's handler. Once set, a field is never reset, and the same implementation instance
     * serves all later calls.
     */
    private SdkApi mGameAppImpl;
    private AccountApi mGameCommonImpl;
    private GameSystemApi mGameSystemImpl;

    private EvdavanPlatform() {

    }

    public static EvdavanPlatform  getInstance() {
        return INSTANCE;
    }

    /**
     * Wraps target in a JDK dynamic proxy over the interfaces its class declares directly.
     * Class.getInterfaces does not include interfaces inherited from superclasses. A cast in the
     * getters below therefore succeeds only if the target class itself names that interface;
     * otherwise it throws ClassCastException.
     */
    private Object initProxy(final Object target) {
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                target.getClass().getInterfaces(), new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method,
                                         Object[] args) throws Throwable {
                        // An exception thrown by the target arrives here wrapped in
                        // InvocationTargetException. That is a checked exception the interface
                        // methods do not declare, so the proxy rethrows it inside
                        // UndeclaredThrowableException, and callers unwrap twice to reach the
                        // original. For methods without parameters args is null, which
                        // Method.invoke accepts.
                        return method.invoke(target, args);
                    }
                });
    }

    /**
     * This getter and the two below create their proxy on the first call and return the same proxy
     * afterwards.
     */
    private SdkApi getGameAppImpl() {
        if (mGameAppImpl == null) {
            mGameAppImpl = (SdkApi) initProxy(new DefaultSdkFacade());
        }
        return mGameAppImpl;
    }

    private GameSystemApi getGameSystemImpl() {
        if (mGameSystemImpl == null) {
            mGameSystemImpl = (GameSystemApi) initProxy(new GameSystemController());
        }
        return mGameSystemImpl;
    }

    private AccountApi getGameCommonImpl() {
        if (mGameCommonImpl == null) {
            mGameCommonImpl = (AccountApi) initProxy(new GameCommonImpl());
        }
        return mGameCommonImpl;
    }

    /**启动初始化
     * @param currentActivity 当前activity
     * @param appId  app id
     * @param appKey app key
     * @param initListener 初始化回调监听
     * */
    @Override
    public void initAppInfo(Activity currentActivity, int appId, String appKey,
                            final OnInitListener initListener) {
        // Only currentActivity and initListener are checked, even though the message also names
        // Context. As far as this method is concerned, appKey may be null and appId may be any
        // int.
        if (currentActivity == null || initListener == null) {
            throw new IllegalArgumentException("Context and OnInitListener and currentActivity all can't be null！");
        }
        getGameAppImpl().initAppInfo(currentActivity, appId, appKey, initListener);
    }

    /**获取渠道 id
     * @param context 上下文
     * @return 渠道id值
     */
    @Override
    public int getChannelId(Context context) {
        return getGameAppImpl().getChannelId(context);
    }

    /**展示用户协议页面
     * @param context 上下文
     * @param  userTermsActionListener 用户协议相关监听
     */
    @Override
    public void openUserTerms(Context context, OnUserTermsActionListener userTermsActionListener) {
        getGameAppImpl().openUserTerms(context, userTermsActionListener);
    }

    /** 是否启用自定义UI主题
     * @param enable 是否启用
     */
    @Override
    public void customUIThemeEnable(boolean enable) {
        getGameAppImpl().customUIThemeEnable(enable);
    }

    /** 获取当前登录账号的信息
     * @param context 上下文
     * @return 账号信息
     */
    @Override
    public synchronized Account getCurrentAccount(Context context) {
        // synchronized locks the singleton. Only this method and getLoginStatus take that lock, so
        // they exclude each other but not the unsynchronized methods.
        return getGameCommonImpl().getCurrentAccount(context);
    }

    /** 获取当前登录状态
     * @param context 上下文
     * @return 登录状态
     */
    @Override
    public synchronized int getLoginStatus(Context context) {
        return getGameCommonImpl().getLoginStatus(context);
    }

    /** 设置用户登录状态监听
     * @param loginListener 监听器
     */
    @Override
    public void setLoginListener(OnLoginListener loginListener) {
        getGameCommonImpl().setLoginListener(loginListener);
    }

    /** 设置注册成功监听
     * @param registerListener 监听器
     */
    @Override
    public void setOnRegisterSuccessListener(OnRegisterSuccessListener registerListener) {
        getGameCommonImpl().setOnRegisterSuccessListener(registerListener);
    }

    /** 触发登录动作
     * @param mActivity 当前activity
     */
    @Override
    public void loginForGame(Context mActivity) {
        getGameCommonImpl().loginForGame(mActivity);
    }

    /** 触发登录动作
     * @param mActivity 当前activity
     * @param  isAutoLogin 是否自动登录
     */
    @Override
    public void loginForGame(Context mActivity, boolean isAutoLogin) {
        getGameCommonImpl().loginForGame(mActivity, isAutoLogin);
    }

    /** 触发登录动作
     * @param mActivity 当前activity
     * @param loginListener 登录监听接口
     */
    @Override
    public void loginForGame(Context mActivity, OnLoginListener loginListener) {
        getGameCommonImpl().loginForGame(mActivity, loginListener);
    }

    /** 触发登录动作
     * @param mActivity 当前activity
     * @param loginListener 登录监听接口
     * @param  isAutoLogin 是否自动登录
     */
    @Override
    public void loginForGame(Context mActivity, OnLoginListener loginListener, boolean isAutoLogin) {
        getGameCommonImpl().loginForGame(mActivity, loginListener, isAutoLogin);
    }

    /** 注销账号
     * @param mActivity 当前activity
     */
    @Override
    public void logoutAccount(Context mActivity) {
        getGameCommonImpl().logoutAccount(mActivity);
    }

    /** 启动账号中心
     * @param mActivity 当前activity
     */
    @Override
    public void startAccountHome(Context mActivity) {
        getGameCommonImpl().startAccountHome(mActivity);
    }

    /** 账号管理
     * @param mActivity 当前activity
     */
    @Override
    public void startAccountManage(Context mActivity) {
        getGameCommonImpl().startAccountManage(mActivity);
    }

    /**修改密码
     * @param mActivity 当前activity
     */
    @Override
    public void startChangePassword(Context mActivity) {
        getGameCommonImpl().startChangePassword(mActivity);
    }

    /** 论坛
     * @param mActivity 当前activity
     */
    @Override
    public void startAccountForum(Context mActivity) {
        getGameCommonImpl().startAccountForum(mActivity);
    }

    /**打开客服论坛
     * @param mActivity 当前activity
     */
    @Override
    public void startCustomerForum(Context mActivity) {
        getGameCommonImpl().startCustomerForum(mActivity);
    }

    /** 打开客服中心
     * @param mActivity 当前activity
     * */
    @Override
    public void startCustomer(Context mActivity) {
        getGameCommonImpl().startCustomer(mActivity);
    }

    /**调用支付界面
     * @param context 上下文
     * @param orderInfo 传入的支付订单
     * @param onPayProcessListener 支付结果监听
     */
    @Override
    public void payment(Context context, EvdavanOrder orderInfo, OnPayProcessListener onPayProcessListener) {
        getGameCommonImpl().payment(context, orderInfo, onPayProcessListener);
    }

    /** 设置是否为扫码支付模式
     * @param currentActivity 当前activity
     * @param isShowQRCodePay 是否启用
     */
    @Override
    public void setQRCodePayMode(Context currentActivity, boolean isShowQRCodePay) {
        getGameCommonImpl().setQRCodePayMode(currentActivity, isShowQRCodePay);
    }

    /**　在 WebView 中打开链接
     * @param context 上下文
     * @param policyUrl 链接地址
     */
    @Override
    public void openPolicyOnWebView(Context context, String policyUrl) {
        getGameCommonImpl().openPolicyOnWebView(context, policyUrl);
    }

    /**设置是否是模拟器登录
     */
    @Override
    public void setSimulatorLogin(Context mActivity, boolean isSimulatorLogin) {
        getGameCommonImpl().setSimulatorLogin(mActivity, isSimulatorLogin);
    }

    /**获取当前设置是否是模拟器登录
     */
    @Override
    public boolean isSimulatorLogin(Context mActivity) {
        return getGameCommonImpl().isSimulatorLogin(mActivity);
    }

    /**获取当前扫码登录账号平台类型
     * @return 登录账号平台类型
     */
    @Override
    public int getQRCodeAccountPlatform(Context context) {
        return getGameCommonImpl().getQRCodeAccountPlatform(context);
    }

    /** 查询当前用户是否为大R用户，结果通过回调返回
     * @param mActivity 当前activity
     * @param queryStateListener 回调接口方法
     */
    @Override
    public void loadBigRState(Context mActivity, OnBigRQueryStateListener queryStateListener) {
        getGameCommonImpl().loadBigRState(mActivity, queryStateListener);
    }

    /**显示大R专区
     * @param mActivity 当前activity
     */
    @Override
    public void showBigRService(Context mActivity) {
        getGameCommonImpl().showBigRService(mActivity);
    }

    /**　获取通行证
     * @param context 上下文
     * @return 通行证
     */
    @Override
    public String showWmPassport(Context context) {
        return getGameCommonImpl().showWmPassport(context);
    }

    /**绑定通行证
     * @param mActivity 当前activity
     * @param bindWmPassportListener 绑定通行证监听
     */
    @Override
    public void gameBindWmPassport(Context mActivity, OnBindWmPassportListener bindWmPassportListener) {
        getGameCommonImpl().gameBindWmPassport(mActivity, bindWmPassportListener);
    }

    /** 调起通行证登录
     * @param mActivity 当前activity
     */
    @Override
    public void doTortatixLogin(Context mActivity) {
        getGameCommonImpl().doTortatixLogin(mActivity);
    }

    /**　调起通行证登录
     * @param mActivity 当前activity
     * @param isFullScreen 是否是全屏登录
     */
    @Override
    public void doTortatixLogin(Context mActivity, boolean isFullScreen) {
        getGameCommonImpl().doTortatixLogin(mActivity, isFullScreen);
    }

    /**　调起通行证登录
     * @param mActivity 当前activity
     * @param loginListener 登录监听
     */
    @Override
    public void doTortatixLogin(Context mActivity, OnLoginListener loginListener) {
        getGameCommonImpl().doTortatixLogin(mActivity, loginListener);
    }

    /**　直接调起登录页面
     * @param mActivity 当前activity
     */
    @Override
    public void doEvdavanLogin(Context mActivity) {
        getGameCommonImpl().doEvdavanLogin(mActivity);
    }

    /**　直接调起登录页面
     * @param mActivity 当前activity
     * @param isFullScreen 是否全屏
     */
    @Override
    public void doEvdavanLogin(Context mActivity, boolean isFullScreen) {
        getGameCommonImpl().doEvdavanLogin(mActivity, isFullScreen);
    }

    /**　直接调起登录页面
     * @param mActivity 当前activity
     * @param loginListener 登录监听
     */
    @Override
    public void doEvdavanLogin(Context mActivity, OnLoginListener loginListener) {
        getGameCommonImpl().doEvdavanLogin(mActivity, loginListener);
    }

    /**　获取可用账号，结果通过回调返回
     * @param context 上下文
     * @param validAccountListener 监听接口
     */
    @Override
    public void getValidAccount(Context context, OnValidAccountListener validAccountListener) {
        getGameCommonImpl().getValidAccount(context, validAccountListener);
    }

    /**　获取外部邀请链接
     * @param mActivity 当前activity
     */
    @Override
    public String getExternalInviteUrl(Context mActivity) {
        return getGameCommonImpl().getExternalInviteUrl(mActivity);
    }

    /**查询帐号是否绑定了手机
     * @param context 上下文
     */
    @Override
    public boolean isHasBindCellphone(Context context) {
        return getGameCommonImpl().isHasBindCellphone(context);
    }

    /**查询帐号是否绑定了邮箱
     * @param context 上下文
     */
    @Override
    public boolean isHasBindEmail(Context context) {
        return getGameCommonImpl().isHasBindEmail(context);
    }

    /**判断当前帐号是否已实名
     * @param context 上下文
     */
    @Override
    public boolean isHasIdentification(Context context) {
        return getGameCommonImpl().isHasIdentification(context);
    }

    /**　【已废弃】 认证方法
     * @param mActivity 当前activity
     * @param identificationListener 监听接口
     */
    @Deprecated
    @Override
    public void identification(Context mActivity, OnIdentificationListener identificationListener) {
        getGameCommonImpl().identification(mActivity, identificationListener);
    }

    /**　【已废弃】认证方法
     * @param mActivity 当前activity
     * @param isForceRealName 是否为强制实名
     * @param identificationListener 监听接口
     */
    @Deprecated
    @Override
    public void identification(Context mActivity, boolean isForceRealName, OnIdentificationListener identificationListener) {
        getGameCommonImpl().identification(mActivity, isForceRealName, identificationListener);
    }

    /**　认证方法
     * @param mActivity 当前activity
     * @param onIdentificationStateListener 监听接口
     */
    @Override
    public void identification(Context mActivity, OnIdentificationStateListener onIdentificationStateListener) {
        getGameCommonImpl().identification(mActivity, onIdentificationStateListener);
    }

    /**　认证方法
     * @param mActivity 当前activity
     * @param isForceRealName 是否为强制实名
     * @param onIdentificationStateListener 监听接口
     */
    @Override
    public void identification(Context mActivity, boolean isForceRealName, OnIdentificationStateListener onIdentificationStateListener) {
        getGameCommonImpl().identification(mActivity, isForceRealName, onIdentificationStateListener);
    }

    /**校验当前绑定手机的状态
     * @param context 上下文
     */
    @Override
    public void verifyPhoneState(Context context) {
        getGameCommonImpl().verifyPhoneState(context);
    }

    /**打开/关闭 wifi 电源锁
     * @param context 上下文
     */
    public void setOpenWifiPowerLock(Context context, boolean isOpen) {
        // This method is not part of any implemented interface (no @Override), so it bypasses the
        // proxies and calls NetworkUtil directly.
        NetworkUtil.getInstance(context).setPowerLock(isOpen);
    }

    /**　设置悬浮窗贴边的方向
     * @param direction 浮窗的方向
     */
    @Override
    public void setDirection(AbstractFloatView.Direction direction) {
        getGameSystemImpl().setDirection(direction);
    }

    /**　设置悬浮窗纵向位置
     * @param directionY 纵向位置
     */
    @Override
    public void setDirectionY(float directionY) {
        getGameSystemImpl().setDirectionY(directionY);
    }

    /**设置悬浮窗是否可吸附移动
     * @param canAdsorbMove 是否可以吸附
     */
    @Override
    public void setCanAdsorbMove(boolean canAdsorbMove) {
        getGameSystemImpl().setCanAdsorbMove(canAdsorbMove);
    }

    /**获取悬浮窗是否有吸附效果
     * @return 是否有吸附效果
     */
    @Override
    public boolean getCanAdsorbMove() {
        return getGameSystemImpl().getCanAdsorbMove();
    }

    /**切换悬浮球样式小球和大球
     * @param useSmallFloatView 使用类型 false->大球 true -> 小球
     */
    @Override
    public void setUseSmallFloatView(boolean useSmallFloatView) {
        getGameSystemImpl().setUseSmallFloatView(useSmallFloatView);
    }

    /**设置悬浮窗菜单是否横向排列
     * @param context 上下文
     * @param floatViewMenuHorizontal 是否横向排列
     */
    @Override
    public void setFloatViewMenuHorizontal(Context context, boolean floatViewMenuHorizontal) {
        getGameSystemImpl().setFloatViewMenuHorizontal(context, floatViewMenuHorizontal);
    }

    /**设置是否隐藏悬浮球
     * @param currentActivity 当前activity
     * @param currentActivityMark 当前activity的对应的Mark
     * @param hideFloatView 隐藏悬浮球
     */
    @Override
    public void setHideFloatView(Activity currentActivity, String currentActivityMark, boolean hideFloatView) {
        getGameSystemImpl().setHideFloatView(currentActivity, currentActivityMark, hideFloatView);
    }

    /**设置全屏显示
     * @param context 上下文
     * @param isFullScreen 是否全屏显示
     */
    @Override
    public void setFullScreen(Context context, boolean isFullScreen) {
        getGameSystemImpl().setFullScreen(context, isFullScreen);
    }

    /**
     * 判断是否是全屏显示
     * @param context 上下文
     */
    @Override
    public boolean isFullScreen(Context context) {
        return getGameSystemImpl().isFullScreen(context);
    }

    /**打开sdk的debug开关
     * @param context 上下文
     */
    @Override
    public void setDebugMode(Context context, boolean debugEnable) {
        getGameSystemImpl().setDebugMode(context, debugEnable);
    }

    /**监控生命周期
     * @param currentActivityMark 当前activity的对应的Mark
     */
    @Override
    public void onCreate(String currentActivityMark) { getGameSystemImpl().onCreate(currentActivityMark); }

    /**监控生命周期
     * @param currentActivity 当前activity
     * @param activityMark 当前activity的对应的Mark
     */
    @Override
    public void onResume(Activity currentActivity, String activityMark) { getGameSystemImpl().onResume(currentActivity, activityMark); }

    /**监控生命周期
     * @param currentActivity 当前activity
     * @param activityMark 当前activity的对应的Mark
     */
    @Override
    public void onRestart(Activity currentActivity, String activityMark) { getGameSystemImpl().onRestart(currentActivity, activityMark); }

    /**监控生命周期
     * @param currentActivity 当前activity
     * @param activityMark 当前activity的对应的Mark
     */
    @Override
    public void onPause(Activity currentActivity, String activityMark) { getGameSystemImpl().onPause(currentActivity, activityMark); }

    /**监控生命周期
     * @param currentActivity 当前activity
     * @param activityMark 当前activity的对应的Mark
     */
    @Override
    public void onAttachedToWindow(Activity currentActivity, String activityMark) { getGameSystemImpl().onAttachedToWindow(currentActivity, activityMark); }

    /**监控生命周期
     * @param currentActivityMark 当前activity的对应的Mark
     */
    @Override
    public void onDestroy(String currentActivityMark) { getGameSystemImpl().onDestroy(currentActivityMark); }

    /**返回当前SDK内部的deviceId
     * @param context 上下文
     */
    @Override
    public String getDeviceId(Context context) { return getGameSystemImpl().getDeviceId(context); }

    /** 打开或隐藏负责人信息
     * @param context 上下文
     * @param hide 是否隐藏
     */
    @Override
    public void hidePersonChargeInfo(Context context, boolean hide) { getGameSystemImpl().hidePersonChargeInfo(context, hide); }

    /** 负责人信息是否隐藏
     * @param mActivity 上下文
     * @return 获取显示隐藏结果
     */
    @Override
    public boolean isHidePersonChargeInfo(Context mActivity) { return getGameSystemImpl().isHidePersonChargeInfo(mActivity); }

    /**　当前账号是否为临时账号
     * @param context 上下文
     * @return 是否为临时账号
     */
    @Override
    public boolean isCurrentAccountTemporary(Context context) {
        return getGameCommonImpl().isCurrentAccountTemporary(context);
    }

    /**　打开绑定或更换绑定手机页面
     * @param context 上下文
     */
    @Override
    public void startBindOrChangeBindPhone(Context context) {
        if (context == null) {
            // A null context fails here as a plain IllegalArgumentException, before any proxied
            // call is made.
            throw new IllegalArgumentException("Context can't be null!");
        }
        getGameCommonImpl().startBindOrChangeBindPhone(context);
    }

    /**　打开绑定手机页面
     * @param context 上下文
     */
    @Override
    public void startBindPhone(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context can't be null!");
        }
        getGameCommonImpl().startBindPhone(context);
    }

    /**　设置角色信息和服务器信息
     * @param context 上下文
     * @param roleId 角色id
     * @param roleName 角色名称
     * @param serverId 服务器信息 id
     * @param serverName 服务器信息 名称
     */
    @Override
    public void setRoleAndServer(Context context, String roleId, String roleName, int serverId, String serverName) {
        // The strings are checked with StringUtils.isNullOrEmpty. serverId is not checked at all,
        // so any int, including 0 or a negative value, is forwarded.
        if (context == null || StringUtils.isNullOrEmpty(roleId) || StringUtils.isNullOrEmpty(roleName) || StringUtils.isNullOrEmpty(serverName)) {
            throw new IllegalArgumentException("Role and server info can't be null!");
        }
        getGameCommonImpl().setRoleAndServer(context, roleId, roleName, serverId, serverName);
    }

    /**　启动扫一扫页面
     * @param context 上下文
     */
    @Override
    public void startScanCode(Context context) {
        getGameCommonImpl().startScanCode(context);
    }

    /**设置浮窗是否支持刘海屏
     * @param context 上下文
     * @param isSupportNotch true表示开启刘海屏适配
     */
    @Override
    public void setFloatViewSupportCutout(Context context, boolean isSupportNotch) {
        getGameSystemImpl().setFloatViewSupportCutout(context, isSupportNotch);
    }

    /**通过 LocalBroadcastManager 注册广播接收器，actions 为空时不注册
     * @param mContext 上下文
     * @param serviceReceiver 注册的 ServiceReceiver
     * @param actions 需要接受的动作广播
     */
    public static void registerReceiver(Context mContext, BroadcastReceiver serviceReceiver, String[] actions) {
        // The filter is built before the empty check. When actions is null or has no elements, the
        // method returns without registering the receiver.
        IntentFilter broadcastFilter = new IntentFilter();
        if (actions == null || actions.length == 0) {
            return;
        }
        // Null or empty entries are skipped. If every entry is skipped, the receiver is still
        // registered, with a filter that holds no actions.
        for (String actionItem : actions) {
            if (!StringUtils.isNullOrEmpty(actionItem)) {
                broadcastFilter.addAction(actionItem);
            }
        }
        // Local broadcasts reach only receivers in this process; this receiver is not invoked for
        // broadcasts sent with Context.sendBroadcast.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(serviceReceiver, broadcastFilter);
    }

    /** 通过 LocalBroadcastManager 解注册广播接收器
     * @param mContext 上下文
     * @param serviceReceiver 注册的 ServiceReceiver
     */
    public static void unRegisterReceiver(Context mContext, BroadcastReceiver serviceReceiver) {
        // Pass the same receiver instance that was given to registerReceiver.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(serviceReceiver);
    }


    /**
     * Used only by the deprecated identification overloads. OnIdentificationStateListener, used by
     * the other overloads, adds an int code to its callback.
     */
    public interface OnIdentificationListener {
        //实名完成的回调接口。
        void identificationFinished();
    }

    public interface OnIdentificationStateListener {
        //实名完成的回调接口。
        void onIdentificationFinished(int identificationCode);
    }


    public interface OnLoginListener {
        //登录完成的事件回调接口。
        void finishLoginProgress(int resultCode);
    }

    public interface OnUserTermsActionListener {
        //点击同意按钮动作回调接口。
        void agree();
        //点击不同意按钮动作回调接口。
        void disagree();
    }

    public interface OnPayProcessListener {
        //支付完成的事件回调接口。
        void finishPayProcess(int resultCode);
    }


    public interface OnInitListener {
        //初始化完成事件回调
        void initFinished(int resultCode);
    }

    public interface OnAccountInfoUpdateListener {
        //信息更新完成的事件回调接口。
        void onComplete(int result);
    }


    public interface OnValidAccountListener {
        //获取可用帐号完成的事件回调接口。
        void onValidAccount(Account account);
    }

    public interface OnBigRQueryStateListener {
        //查询大R状态完成的事件回调接口。
        void onQueryComplete(int code, String state);
    }

    public interface OnBindWmPassportListener {
        //绑定完成的事件回调接口。
        void onSuccess(String newWmPassport);
    }

    /**
     * platformCode is typed short, as are the constants declared at the end of this class.
     */
    public interface OnRegisterSuccessListener {
        //用户注册完成的事件回调接口。
        void onRegisterSucceeded(short platformCode, boolean isNewUser);
    }

    /**
     * These constants are short. They widen to int without a cast, so they compare directly with
     * int results such as initFinished's resultCode.
     */
    public static final short INIT_SUCCESS = 0;
    public static final short INIT_FAILED = -1;
    public static final short INIT_ERROR = -2;

    /**
     * The values are 1 and 3, with no constant for 2, so the set is not contiguous.
     */
    public static final short QR_CODE_ACCOUNT_PLATFORM_ANDROID = 1;
    public static final short QR_CODE_ACCOUNT_PLATFORM_IOS = 3;

    public static final short NORMAL_LOGIN = 0;
    public static final short EVDAVAN_LOGIN_UNIQUE = 1;
    public static final short TORTATIX_LOGIN_UNIQUE = 2;

    /**
     * The two binding constants are 0 and 2; no constant here has the value 1.
     */
    public static final short BIND_QQ = 0;
    public static final short BIND_SINA = 2;

    /** 绑定/验证手机广播常量 */
    public static final String ACTION_BIND_OR_VERIFY_PHONE_BROADCAST = "evdavan.intent.action.BIND_OR_VERIFY_PHONE";
    /**
     * Extra key paired with the bind-or-verify action above. The constants below named PARAM_VALUE
     * are the values defined for this key.
     */
    public static final String BIND_OR_VERIFY_PHONE_BROADCAST_PARAM_KEY = "bind_or_verify_phone";
    /**
     * These are distinct codes, not bit flags: 0x3 equals 0x1 | 0x2, so compare the extra with ==,
     * not with a mask.
     */
    public static final int BIND_OR_VERIFY_PHONE_BROADCAST_PARAM_VALUE_BIND_SUCCESS = 0x1;   // 绑定成功
    public static final int BIND_OR_VERIFY_PHONE_BROADCAST_PARAM_VALUE_VERIFY_SUCCESS = 0x2;// 验证成功
    public static final int BIND_OR_VERIFY_PHONE_BROADCAST_PARAM_VALUE_VERIFY_FAIL = 0x3;   // 验证失败
    /**
     * This is a separate action from the bind-or-verify one. A receiver registered through
     * registerReceiver must list both in actions to receive both.
     */
    public static final String ACTION_PC_LOIGN_SUCCESS_BROADCAST = "evdavan.intent.action.PCLOIGN_SUCCESS"; // pc登录成功

}
