/*
 * Holds the int status codes passed to the platform's callback listeners, grouped by feature.
 * Values repeat across groups, so a code only has meaning together with the callback that
 * delivered it: 0 is identification success, share success, order success and account-update
 * success at once, and -1 is both PLATFORM_ORDER_CANCEL and PLATFORM_ERROR.
 */
package com.evdavan.sdk;

/**
 * 平台回调状态码
 */
public class ResponseCode implements Proguard {

    /** 校验当前绑定手机状态  */
    public static final int PLATFORM_BOUND_PHONE = 5001;

    /** 用户认证 0、成功 1、失败 */
    public static final int PLATFORM_IDENTIFICATION_SUCCESS = 0;
    public static final int PLATFORM_IDENTIFICATION_FAIL = 1;

    /** 分享 0、成功； 1、 分享失败 */
    public static final int PLATFORM_SHARE_SUCCESS = 0;
    public static final int PLATFORM_SHARE_FAIL = 1;
    
    /** 登录状态码 */

    public static final int PLATFORM_LOGIN_SUCCESS = 1;
    /**
     * Login codes run from 1 to 8 and have no 0, unlike the identification, share and order groups
     * that start at 0.
     */
    public static final int PLATFORM_LOGIN_FAIL = 2;
    public static final int PLATFORM_LOGIN_CANCEL = 3;
    public static final int PLATFORM_HIDDEN = 4;
    public static final int PLATFORM_LOGOUT = 5;
    public static final int PLATFORM_CHANGE_ACCOUNT = 6;
    public static final int PLATFORM_LOGIN_SUCCESS_AND_TIP = 7;
    public static final int PLATFORM_LOGIN_TOKEN_INVALID = 8;

    /** 支付状态码 */

    public static final int PLATFORM_ORDER_CANCEL = -1;
    /**
     * Order success (0) and pay success (2) are separate values.
     */
    public static final int PLATFORM_ORDER_SUCCESS = 0;
    public static final int PLATFORM_ORDER_FAIL = 1;
    public static final int PLATFORM_ORDER_PAY_SUCCESS = 2;
    public static final int PLATFORM_ORDER_PAY_FAIL = 3;

    /** 未知错误 出现异常 */
    public static final int PLATFORM_ERROR = -1;

    /** 帐号中心信息修改 */
    public static final int PLATFORM_ACCOUNT_UPDATE_SUCCESS = 0x0; // 成功
    /**
     * 0x1 and 0x2 are plain 1 and 2; the hex form changes nothing.
     */
    public static final int PLATFORM_ACCOUNT_UPDATE_FAIL = 0x1;    // 失败
    public static final int PLATFORM_ACCOUNT_UPDATE_TOKEN_INVALID = 0x2;    // 登录 token 无效

    /** 角色服务级别（0-普通，1-大R） */
    public static final int ROLE_SERVICE_LEVEL_NORMAL = 0;          // 普通服务
    public static final int ROLE_SERVICE_LEVEL_BIG = 1;          // 大R服务

    /** 绑定联系人信息 */
    public static final int PLATFORM_BIND_CONTACT_INFO = 12101;


}
