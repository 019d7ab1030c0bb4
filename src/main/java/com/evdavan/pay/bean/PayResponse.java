package com.evdavan.pay.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every pay host answer: code 0 success, 1 failed, -1 network error, 10004 token
 * invalid.
 */
public class PayResponse<T> {
    @Expose
    @SerializedName("code")
    private int code;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("data")
    private T data;

    public PayResponse() {
    }

    public PayResponse(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The server's message, or the code when the server sent none.
     */
    public String getErrorMessage() {
        return message != null && message.length() > 0 ? message : "code " + code;
    }

    public T getData() {
        return data;
    }
}
