/*
 * Declares the account side of the SDK: login entry points in several overloads, queries on the
 * current account and its bindings, and screens for account management, customer service and code
 * scanning. It also covers real-name identification, payment and listener registration. Most
 * methods take a Context and return nothing, delivering outcomes through the EvdavanPlatform
 * listener types passed in. A few return state directly, such as login status, the current Account
 * or binding flags.
 */
package com.evdavan.sdk.facade;

import android.content.Context;

import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;

/**
 * Only signatures are declared, so callback threading and what happens when a listener is null
 * depend on the implementing class.
 */
public interface AccountApi {

    /**
     * 设置登录回调接口。
     */
    void setLoginListener(EvdavanPlatform.OnLoginListener listener);

    /**
     * 账号登录
     */
    void doEvdavanLogin(Context context);

    /**
     * 账号登录，带回调接口
     */
    void doEvdavanLogin(Context context, EvdavanPlatform.OnLoginListener listener);

    /**
     * 账号登录
     */
    void doEvdavanLogin(Context context, boolean land);

    /**
     * 通行证账号登录
     */
    void doTortatixLogin(Context context);

    /**
     * 通行证账号登录，带回调接口
     */
    void doTortatixLogin(Context context, EvdavanPlatform.OnLoginListener listener);

    /**
     * 通行证账号登录
     */
    void doTortatixLogin(Context context, boolean land);

    /**
     * 获取绑定的通行证信息
     */
    String showWmPassport(Context context);

    /**
     * Context-only form of the game login. The other three overloads add a listener, the land
     * flag, or both.
     */
    void loginForGame(Context context);

    /**
     * Adds a login listener to the context-only form.
     */
    void loginForGame(Context context, EvdavanPlatform.OnLoginListener listener);

    /**
     * Adds the land flag, which the doEvdavanLogin and doTortatixLogin overloads also accept.
     */
    void loginForGame(Context context, boolean land);

    /**
     * Takes both the listener and the land flag, the widest of the four loginForGame overloads.
     */
    void loginForGame(Context context, EvdavanPlatform.OnLoginListener listener, boolean land);

    /**
     * 游戏界面绑定通行证
     */
    void gameBindWmPassport(Context context, EvdavanPlatform.OnBindWmPassportListener listener);

    /**
     * 获取登录状态。
     */
    int getLoginStatus(Context context);

    /**
     * 获取当前登录账号
     */
    Account getCurrentAccount(Context context);

    /**
     * 当前账号是否为游客账号
     */
    boolean isCurrentAccountTemporary(Context context);

    /**
     * 获取有效账号，结果通过监听回调
     */
    void getValidAccount(Context context, EvdavanPlatform.OnValidAccountListener listener);

    /**
     * 是否已实名认证
     */
    boolean isHasIdentification(Context context);

    /**
     * 是否绑定邮箱
     */
    boolean isHasBindEmail(Context context);

    /**
     * 是否绑定手机号
     */
    boolean isHasBindCellphone(Context context);

    /**
     * 上报角色和区服信息
     */
    void setRoleAndServer(Context context, String roleId, String roleLevel, int serverId, String serverName);

    /**
     * 退出账号
     */
    void logoutAccount(Context context);

    /**
     * 启动账号中心
     */
    void startAccountHome(Context context);

    /**
     * 启动账号管理界面
     */
    void startAccountManage(Context context);

    /**
     * 启动修改密码界面
     */
    void startChangePassword(Context context);

    /**
     * 启动绑定手机界面
     */
    void startBindPhone(Context context);

    /**
     * 启动绑定或换绑手机界面
     */
    @Deprecated
    void startBindOrChangeBindPhone(Context context);

    /**
     * 启动论坛界面
     */
    void startAccountForum(Context context);

    /**
     * 启动客服界面
     */
    void startCustomer(Context context);

    /**
     * 启动客服论坛界面
     */
    void startCustomerForum(Context context);

    /**
     * 获取二维码账号登录平台
     */
    int getQRCodeAccountPlatform(Context context);

    /**
     * 设置二维码支付模式
     */
    void setQRCodePayMode(Context context, boolean mode);

    /**
     * 验证手机状态
     */
    void verifyPhoneState(Context context);

    /**
     * 启动扫码
     */
    void startScanCode(Context context);

    /**
     * 在WebView中打开url对应的页面
     */
    void openPolicyOnWebView(Context context, String url);

    /**
     * 设置是否为模拟器登录
     */
    void setSimulatorLogin(Context context, boolean isSimulator);

    /**
     * 是否为模拟器登录
     */
    boolean isSimulatorLogin(Context context);

    /**
     * 实名认证
     *
     * @param context  上下文
     * @param listener 实名认证监听
     */
    void identification(Context context, EvdavanPlatform.OnIdentificationListener listener);

    /**
     * 实名认证
     *
     * @param context  上下文
     * @param listener 实名认证状态监听
     */
    void identification(Context context, EvdavanPlatform.OnIdentificationStateListener listener);

    /**
     * 实名认证
     *
     * @param context    上下文
     * @param mustVerify 是否强制实名认证
     */
    void identification(Context context, boolean mustVerify, final EvdavanPlatform.OnIdentificationListener listener);

    /**
     * 实名认证
     *
     * @param context    上下文
     * @param mustVerify 是否强制实名认证
     * @param listener   实名认证状态监听
     */
    void identification(Context context, boolean mustVerify, EvdavanPlatform.OnIdentificationStateListener listener);


    /**
     * 打开大R客服
     */
    void showBigRService(Context context);

    /**
     * 查询当前角色和账号是否是大R用户
     */
    void loadBigRState(Context context, EvdavanPlatform.OnBigRQueryStateListener onBigRQueryStateListener);

    /**
     * 支付
     *
     * @param orderInfo 订单信息
     */
    void payment(Context context, EvdavanOrder orderInfo, EvdavanPlatform.OnPayProcessListener listener);

    /**
     * 设置注册成功监听
     */
    void setOnRegisterSuccessListener(EvdavanPlatform.OnRegisterSuccessListener listener);

    /**
     * 获取外部邀请链接地址
     */
    String getExternalInviteUrl(Context context);
}
