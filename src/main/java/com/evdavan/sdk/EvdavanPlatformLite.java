/*
 * Exposes the lite account API (country codes, captcha sending, login, account history, profile
 * and phone-binding updates, phone auth tokens) as one lazily created, process-wide object. Every
 * LiteApi method forwards its arguments unchanged to a single EvdavanLiteImpl, reached through a
 * reflective proxy. That proxy is built on the first forwarded call and then reused, so the
 * implementation object is shared by all later calls. No argument is checked in this class; nulls
 * and empty values pass straight through.
 */
package com.evdavan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cmic.sso.sdk.auth.TokenListener;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.lite.EvdavanLoginActionLite;
import com.evdavan.sdk.lite.EvdavanLiteImpl;
import com.evdavan.sdk.lite.EvdavanResponseCallback;
import com.evdavan.sdk.lite.LiteApi;
import com.evdavan.sdk.lite.OnLiteLoginStateListener;
import com.evdavan.sdk.lite.OnSendCaptchaStateListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 *   精简版接口，调用通过动态代理转发到内部实现
 */
public class EvdavanPlatformLite implements Proguard, LiteApi {

    /**
     * volatile is what makes the double-checked lock in getInstance sound; without it another
     * thread could see a non-null reference to an object whose construction it does not yet
     * observe as finished.
     */
    private volatile static EvdavanPlatformLite mInstance;
    /**
     * Holds the proxy, not the EvdavanLiteImpl itself, and stays null until the first forwarded
     * call.
     */
    private LiteApi mLoginAction;

    public static EvdavanPlatformLite getInstance() {
        // The first check runs without the lock, so once the instance exists later calls skip
        // synchronization entirely.
        if(null == mInstance){
            synchronized (EvdavanPlatformLite.class){
                // Rechecked inside the lock because two threads can both pass the outer check
                // while it is still null; only the first to enter creates the object.
                if(null == mInstance){
                    mInstance = new EvdavanPlatformLite();
                }
            }
        }
        return mInstance;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private EvdavanPlatformLite() {
    }

    /**
     * Same forwarding proxy as EvdavanPlatform.initProxy. Only interfaces declared directly by the
     * target's class are proxied. Exceptions from the target reach callers as
     * UndeclaredThrowableException wrapping InvocationTargetException.
     */
    private Object initProxy(final Object target) {
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                target.getClass().getInterfaces(), new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method,
                                         Object[] args) throws Throwable {
                        // For a method with no parameters args is null, which Method.invoke
                        // accepts as an empty argument list.
                        return method.invoke(target, args);
                    }
                });
    }

    /**
     * synchronized on this instance, so concurrent first calls create only one EvdavanLiteImpl
     * proxy. Every later call also takes the lock.
     */
    private synchronized LiteApi getLiteCommon() {
        if (mLoginAction == null) {
            // EvdavanLiteImpl is not constructed when getInstance runs, only when a LiteApi method
            // is first called.
            mLoginAction = (LiteApi) initProxy(new EvdavanLiteImpl());
        }
        return mLoginAction;
    }

    /**
     * 获取国家列表
     * @param context 上下文
     * @return  返回国家地区的列表数据
     * */
    @Override
    public List<CountryCode> getCountryCodeList(Context context) {
        return getLiteCommon().getCountryCodeList(context);
    }

    /** 发送验证码
     * @param context  上下文
     * @param countryId 国家代码id
     * @param content 接收验证码的号码
     * @param captchaType 验证码类型
     * @param onSendCaptchaStateListener 发送验证码结果监听接口
     * */
    @Override
    public void sendAuthCode(Context context, String countryId, String content,
                             CaptchaType captchaType, OnSendCaptchaStateListener onSendCaptchaStateListener) {
        getLiteCommon().sendAuthCode(context, countryId, content, captchaType, onSendCaptchaStateListener);
    }

    @Override
    public void updateConfigs(Context context) {
        getLiteCommon().updateConfigs(context);
    }

    @Override
    public void login(Activity activity, EvdavanLoginActionLite loginActionLite) {
        getLiteCommon().login(activity, loginActionLite);
    }

    @Override
    public void setOnLoginStateListener(OnLiteLoginStateListener loginStateListener) {
        // getLiteCommon returns the same cached proxy every time, so the listener given here
        // reaches the same implementation object that later login calls use.
        getLiteCommon().setOnLoginStateListener(loginStateListener);
    }

    @Override
    public List<Account> getAccountHistory(Context context) {
        return getLiteCommon().getAccountHistory(context);
    }

    @Override
    public boolean removeAccount(Context context, Account account) {
        // A primitive boolean result comes back from the proxy handler boxed and is unboxed again
        // on return.
        return getLiteCommon().removeAccount(context, account);
    }

    @Override
    public Account getLastLoginAccount(Context context) {
        return getLiteCommon().getLastLoginAccount(context);
    }

    @Override
    public void updateNickName(Context context, String nickName, boolean isShowLoading,
                               EvdavanPlatform.OnAccountInfoUpdateListener accountInfoUpdateListener) {
        getLiteCommon().updateNickName(context, nickName, isShowLoading, accountInfoUpdateListener);
    }

    @Override
    public void updateAvatarImg(Context context, String path, boolean isShowLoading,
                                EvdavanPlatform.OnAccountInfoUpdateListener accountInfoUpdateListener) {
        getLiteCommon().updateAvatarImg(context, path, isShowLoading, accountInfoUpdateListener);
    }

    @Override
    public void checkUsername(Context context, String userName, EvdavanResponseCallback<Object> evdavanResponseCallback) {
        getLiteCommon().checkUsername(context, userName, evdavanResponseCallback);
    }

    @Override
    public void sendPhoneCaptcha(Context context, String cellphone, String areaCodeId, int smsType, EvdavanResponseCallback<Object> evdavanResponseCallback) {
        getLiteCommon().sendPhoneCaptcha(context, cellphone, areaCodeId, smsType, evdavanResponseCallback);
    }

    @Override
    public void checkPhoneCaptchaAndChangeBind(Context context, String cellphone, String areaCodeId, String phoneCaptcha, EvdavanResponseCallback<Object> evdavanResponseCallback) {
        getLiteCommon().checkPhoneCaptchaAndChangeBind(context, cellphone, areaCodeId, phoneCaptcha, evdavanResponseCallback);
    }

    @Override
    public void checkPhoneCaptchaAndBind(Context context, String cellphone, String areaCodeId, String phoneCaptcha, EvdavanResponseCallback<Object> evdavanResponseCallback) {
        getLiteCommon().checkPhoneCaptchaAndBind(context, cellphone, areaCodeId, phoneCaptcha, evdavanResponseCallback);
    }

    @Override
    public void checkPhoneCaptcha(Context context, String phoneCaptcha, EvdavanResponseCallback<Object> evdavanResponseCallback) {
        getLiteCommon().checkPhoneCaptcha(context, phoneCaptcha, evdavanResponseCallback);
    }

    @Override
    public void addContactInfo(Context context, String cellphone, String areaCodeId, String phoneCaptcha, EvdavanResponseCallback<Object> loginCallback) {
        getLiteCommon().addContactInfo(context, cellphone, areaCodeId, phoneCaptcha, loginCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes are not filtered here; every result the caller passes in reaches the
        // implementation.
        getLiteCommon().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void getAuthPhoneInfo(Context context, TokenListener tokenListener, int requestCode) {
        // requestCode is handed on untouched; this class keeps no record of it.
        getLiteCommon().getAuthPhoneInfo(context, tokenListener, requestCode);
    }

    @Override
    public void startLoginAuth(Context context, TokenListener tokenListener, int requestCode) {
        getLiteCommon().startLoginAuth(context, tokenListener, requestCode);
    }



}
