/*
 * An unchecked exception for bad parameters, thrown by OneSDKOrderParams.validate.
 */
package com.brimemex.onesdk.onesdkcore.util.exception;

public class ParamException extends RuntimeException {
    public ParamException(String message) {
        super(message);
    }
}
