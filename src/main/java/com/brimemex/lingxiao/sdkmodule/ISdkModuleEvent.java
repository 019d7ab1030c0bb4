package com.brimemex.lingxiao.sdkmodule;

import java.util.Map;

/**
 * The event calls the game makes through SdkManager (module "Event"), each with its arguments as a Map.
 */
public interface ISdkModuleEvent {

    void LogEvent(Map<String, Object> args);

    void LogEventRoleCreate(Map<String, Object> args);

    void LogEventRoleLevel(Map<String, Object> args);

    void LogEventRoleLogin(Map<String, Object> args);

    void LogEventRoleLoginError(Map<String, Object> args);

    void LogEventRoleLogout(Map<String, Object> args);
}
