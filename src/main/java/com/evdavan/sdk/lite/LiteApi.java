/*
 * Declares the lite login surface: last-login and history lookup, account removal, login with a
 * state listener, SMS and phone captcha sending and checking, phone binding and rebinding, contact
 * and profile updates, username checks, config refresh and country code lookup. Most operations
 * report through listener or callback parameters. Only getLastLoginAccount, getAccountHistory,
 * removeAccount and getCountryCodeList return their results directly.
 */
package com.evdavan.sdk.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cmic.sso.sdk.auth.TokenListener;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.common.CaptchaType;

import java.util.List;

/**
 * 精简登录
 */
public interface LiteApi {
    /**
     * 获取最后登录账号
     */
     Account getLastLoginAccount(Context context);


    /**
     * 精简登录
     */
     void login(Activity activity, EvdavanLoginActionLite callback);


    /**
     * 设置登录监听
     */
     void setOnLoginStateListener(OnLiteLoginStateListener onLoginStateListener);

    /**
     * 历史账号列表
     */
     List<Account> getAccountHistory(Context context);

    /**
     * 删除账号
     */
     boolean removeAccount(Context context, Account account);

    /**
     * 发送短信验证码
     */
     void sendAuthCode(Context context, String account, String dyNumId ,CaptchaType type, OnSendCaptchaStateListener listener);

    /**
     * 移动取号登录
     */
     void getAuthPhoneInfo(Context context, TokenListener tokenListener, int timeOut);

    /**
     * Takes the same TokenListener and timeOut pair as getAuthPhoneInfo, and its outcome arrives
     * through the listener.
     */
    void startLoginAuth(Context context, TokenListener tokenListener, int timeOut);

    /**
     * 发送手机验证码
     */
     void sendPhoneCaptcha(Context context, String content, String appId, int contentType, EvdavanResponseCallback<Object> callback);

    /**
     * 绑定手机号
     */
     void checkPhoneCaptchaAndBind(Context context,String appId, String content, String captcha, EvdavanResponseCallback<Object> callback);

    /**
     * 验证码检测
     */
     void checkPhoneCaptcha(Context context, String token, EvdavanResponseCallback<Object> callback);

    /**
     * 添加联系方式
     */
     void addContactInfo(Context context, String content, String type, String token, EvdavanResponseCallback<Object> callback);

     /**
      * Profile edits return nothing; their outcome comes through the EvdavanPlatform listener, and
      * evdavanToken is chosen by the caller.
      */
     void updateAvatarImg(Context context, String imgPath, boolean evdavanToken, EvdavanPlatform.OnAccountInfoUpdateListener listener);
     void updateNickName(Context context, String nickName, boolean evdavanToken, EvdavanPlatform.OnAccountInfoUpdateListener listener);

    /**
     * 检测账号名
     */
     void checkUsername(Context context, String name, EvdavanResponseCallback<Object> callback);

    /**
     * Has no callback or return value, so callers get no signal of when the refresh finishes.
     */
    void updateConfigs(Context context);

    /**
     * Takes the same parameters as Activity.onActivityResult, so a host can hand its activity
     * results to the implementation.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Unlike checkPhoneCaptchaAndBind, this takes a messageId and no appId.
     */
    void checkPhoneCaptchaAndChangeBind(Context context, String content, String captcha, String messageId,EvdavanResponseCallback<Object> callback);

    /**
     * Returned synchronously, like getAccountHistory.
     */
    List<CountryCode> getCountryCodeList(Context context);
}
