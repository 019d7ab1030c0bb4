package com.evdavan.sdk.bean;

import android.content.Context;
import android.text.TextUtils;
import com.evdavan.sdk.common.CommonHelper;

/**
 * The answer envelope of the forum API.
 */
public class ApiResponse<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * The server's message, or the network error text when it sent none.
     */
    public String getMessage(Context context) {
        return TextUtils.isEmpty(message) ? CommonHelper.getString(context, "lib_login_network_error") : message;
    }
}
