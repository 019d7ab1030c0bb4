/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.brimemex.onesdk.onesdkcore.util.exception;

public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
