/*
 * Builds the small parameter maps sent with account requests, keyed by "uid" or "operator", and
 * maps an account's platform code to a login tag. The uid builders differ in where the uid comes
 * from and in what happens when there is none: most store "", while getLoginUidMap stores no key.
 * HttpRequest's default encoder drops an empty value, so in both cases the encoded body carries no
 * uid.
 */
package com.evdavan.sdk.common;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.LoginSession;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.handler.OneFastLoginHandler;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;

import java.util.HashMap;

public class RequestParams {


    /**
     * The values match the CommonHelper tags, including evdavanEmailValue as "laohuemail" and
     * tortatixNativeValue as "wanmeinative".
     */
    public static String qqName = "qq";
    public static String weiboName = "weibo";
    public static String tortatixName = "tortatix";
    public static String phoneName = "phone";

    public static String qqValue = "qq";
    public static String weiboValue = "weibo";
    public static String wechatValue = "wechat";
    public static String evdavanEmailValue = "laohuemail";
    public static String tortatixValue = "tortatix";
    public static String tortatixNativeValue = "wanmeinative";
    public static String douyinValue = "douyin";

    public static String platformOneId = "1";
    public static String platformTwoId = "2";
    public static String platformThreeId = "3";


    /**
     * Maps the account's platform code to a CommonHelper tag. Code 0 gives phone when a phone is
     * set, else evdavanEmail; 1 gives qq, 2 weibo, 3 tortatix and 13 wechat. Any other code is logged
     * and gives null, as does a null account.
     */
    public static String getPlatformName(Account account) {
        String platformName = null;
        if (account != null) {
            switch (account.getPlatform()) {
                case 0:
                    platformName = StringUtils.isNullOrEmpty(account.getPhone()) ? CommonHelper.evdavanEmail : CommonHelper.phone;
                    break;
                case 1:
                    platformName = CommonHelper.qq;
                    break;
                case 2:
                    platformName = CommonHelper.weibo;
                    break;
                case 3:
                    platformName = CommonHelper.tortatix;
                    break;
                case 13:
                    platformName = CommonHelper.wechat;
                    break;
                default:
                    // Logged under the tag DfgaParams; platformName stays null, so the caller
                    // receives null for the unknown code.
                    Logger.logError("DfgaParams", "platform ERROR is " + (int) account.getPlatform());
                    break;

            }

        }
        return platformName;

    }

    /**
     * Same result as CommonHelper.emptyUidMap; the "" value is dropped when the default encoder
     * builds the body.
     */
    public static HashMap<String, String> emptyUidMap() {
        HashMap<String, String> param = new HashMap<>();
        param.put("uid", "");
        return param;
    }

    /**
     * Same result as CommonHelper.getAccountUidMap: a null account gives uid "".
     */
    public static HashMap<String, String> getAccountUidMap(Account account) {
        HashMap<String, String> param = new HashMap<>();
        String uid = "";
        if (account != null) {
            uid = account.getUserId() + "";
        }
        param.put("uid", uid);
        return param;
    }

    public static HashMap<String, String> getContextUidMap(Context context) {
        HashMap<String, String> param = new HashMap<>();
        if (context != null && CorePlatform.getMainHandler().getAccount(context) != null) {
            String uid = CorePlatform.getMainHandler().getAccount(context).getUserId() + "";
            param.put("uid", uid);
        } else {
            param.put("uid", "");
        }
        return param;
    }

    /**
     * Any long is accepted, including 0 and negatives; for example, 42 gives uid "42".
     */
    public static HashMap<String, String> getUidMapFromId(long uid) {
        HashMap<String, String> param = new HashMap<>();
        param.put("uid", String.valueOf(uid));
        return param;
    }

    public static HashMap<String, String> emptyMap() {
        HashMap<String, String> param = new HashMap<>();
        return param;
    }

    public static HashMap<String, String> getOperatorMap(Context context) {
        HashMap<String, String> param = new HashMap<>();
        // Stores the operator name from OneFastLoginHandler as it is; if that value is null or
        // empty, the default encoder leaves the key out.
        param.put("operator", OneFastLoginHandler.getOperatorName(context));
        return param;
    }


    /**
     * 优先用内存中的账户判断
     */
    public static HashMap<String, String> getLoginUidMap(Context context) {
        // The LoginManager session wins whenever it exists, even if the stored account has a
        // different id. With neither a session nor an account, the map has no uid key, unlike
        // getContextUidMap, which stores "". context is not checked for null before the fallback.
        HashMap<String, String> param = new HashMap<>();
        LoginSession loginInfo = LoginManager.getInstance().getLoginInfo();
        if (loginInfo != null) {
            String uid = String.valueOf(loginInfo.getUserId());
            param.put("uid", uid);
        } else {
            Account account = CorePlatform.getMainHandler().getAccount(context);
            if (account != null) {
                String uid = String.valueOf(account.getUserId());
                param.put("uid", uid);
            }
        }
        return param;
    }


}
