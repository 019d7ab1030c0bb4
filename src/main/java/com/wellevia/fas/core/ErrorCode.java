/*
 * Pairs each SDK failure with a numeric code and a message; DetectManager passes both values to
 * the onInitFailed and onFailed callbacks.
 */
package com.wellevia.fas.core;

public enum ErrorCode {
    INIT_FAILED(1000001, "初始化失败, appId or rsa私钥为空"),
    DETECT_TIMEOUT(1000002, "检测超时"),
    NO_INIT(1000003, "没有调用初始化"),
    PERMISSION_FAILED(1000004, "没有Camera权限"),
    ACTIVITY_BACKGROUND(1000007, "检测过程中不能切换到后台"),
    ACTIVITY_OPEN_FAILED(1000101, "界面加载异常"),

    TICKET_INVALID(1000102, "startDetect参数无效，ticket为空"),
    ACTIVITY_NO_REGISTER(1000103, "清单文件中没有注册FaceActivity"),
    INIT_FAILED_CONTEXT(1000104, "初始化失败, context is null");

    private final int code;
    /**
     * Always overwritten by the constructor, so the "" default is never what getMessage returns.
     */
    private String message = "";


    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
