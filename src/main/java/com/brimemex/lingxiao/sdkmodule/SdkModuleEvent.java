/*
 * Turns Unity event requests into calls on two protected logEvent hooks, decoding optional
 * parameters from a JSON object string. The role event methods and both hooks have no body here,
 * so subclasses override them to do the actual logging.
 */
package com.brimemex.lingxiao.sdkmodule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brimemex.lingxiao.sdkmanager.SdkModuleBase;

import java.util.HashMap;
import java.util.Map;

public class SdkModuleEvent extends SdkModuleBase implements  ISdkModuleEvent{
    @Override
    public void LogEvent(Map<String, Object> args) {
        String eventName = (String) args.get("eventName");
        // paramMap must be a JSON object string; each value becomes text, e.g. {"a":1} gives a =
        // "1".
        if (args.containsKey("paramMap")) {
            JSONObject jsonObject = JSON.parseObject((String) args.get("paramMap"));
            Map<String,String> params = new HashMap<>();
            for (String key : jsonObject.keySet()) {
                params.put(key, jsonObject.getString(key));
            }
            logEvent(eventName, params);
        }
        else {
            logEvent(eventName);
        }
    }

    @Override
    public void LogEventRoleCreate(Map<String, Object> args) {

    }

    @Override
    public void LogEventRoleLevel(Map<String, Object> args) {

    }

    @Override
    public void LogEventRoleLogin(Map<String, Object> args) {

    }

    @Override
    public void LogEventRoleLoginError(Map<String, Object> args) {

    }

    @Override
    public void LogEventRoleLogout(Map<String, Object> args) {

    }

    protected void logEvent(String evtName) {

    }

    protected void logEvent(String evtName, Map<String,String> params) {
    }
}
